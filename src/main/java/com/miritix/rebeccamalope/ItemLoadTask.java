package com.miritix.rebeccamalope;

import android.os.AsyncTask;

/**
 * A track-info lookup: ItemInfoTask for a live stream, AssetInfoTask and MetadataLoadTask for a
 * file. The screens keep the running one to cancel it with the "Getting track info" dialog; a
 * cancelled lookup reports nothing. Results are reported on the main thread.
 */
abstract class ItemLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
