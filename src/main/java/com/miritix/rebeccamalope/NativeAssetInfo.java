package com.miritix.rebeccamalope;

/**
 * The tags of a file, as AssetInfoListener receives them.
 */
final class NativeAssetInfo extends TrackDetails {
}
