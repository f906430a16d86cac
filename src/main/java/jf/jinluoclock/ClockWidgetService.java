/*
 * Supplies a RemoteViews factory for a collection-backed clock widget; each bound adapter gets a
 * new factory that holds the service as its context. The factory reports zero items and one view
 * type. getViewAt, when called, inflates the clock_app_widget layout and keeps it for
 * getLoadingView.
 */
package jf.jinluoclock;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

public class ClockWidgetService extends RemoteViewsService {
    private static final String TAG = "WebShotRemoteViewSr";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d(TAG, "WebShotRemoteViewsFactory");
        return new WebShotRemoteViewsFactory(this, intent);
    }

    private class WebShotRemoteViewsFactory implements RemoteViewsFactory {
        private Context mContext;
        RemoteViews views;

        public WebShotRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
        }

        @Override
        public void onCreate() {
            Log.d(TAG, "WebShotRemoteViewsFactory Create");
        }

        @Override
        public void onDataSetChanged() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            // Zero items means the adapter view has no rows, so the host has no position to
            // request from getViewAt.
            return 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.d(TAG, "WebShotRemoteViewsFactory GetViewAt"+position);
            views = new RemoteViews(mContext.getPackageName(), R.layout.clock_app_widget);
            return views;
        }

        @Override
        public RemoteViews getLoadingView() {
            Log.d(TAG, "WebShotRemoteViewsFactory Loadding");
            // Returns whatever getViewAt last built. This is null until getViewAt has run, and a
            // null loading view lets the host fall back to its default.
            return views;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
