/*
 * Stand-in for Locus Map, the app that sends points to its "point tools" add-ons. Under
 * Robolectric it plays Locus Map's part: its installed package (with a version that
 * locus-api-android accepts), the points it holds, served to the library through Locus Map's
 * data provider, and the intent it sends for a point. Not Locus Map itself.
 */
package standin.locus;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import locus.api.objects.geoData.Point;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class LocusMapStandIn {

    public static final String PACKAGE = "menion.android.locus.free";
    private static final String ACTION_POINT_TOOLS = "locus.api.android.INTENT_ITEM_POINT_TOOLS";

    private static final Map<Long, Point> points = new ConcurrentHashMap<>();

    private final Application app;

    /** Installs Locus Map's package and data provider in the app's Robolectric environment. */
    public LocusMapStandIn(Application app) {
        this.app = app;
        points.clear();
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "4.20.0";
        info.versionCode = 1000;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildContentProvider(DataProvider.class).create(PACKAGE + ".LocusDataProvider");
    }

    /** Stores a point and gives its id. */
    public long addPoint(Point point) {
        final long id = points.size() + 1;
        point.setId(id);
        points.put(id, point);
        return id;
    }

    /** The intent Locus Map sends to the add-on that handles point tools, as the manifest resolves it. */
    public Intent pointToolsIntent(long pointId) {
        final Intent intent = new Intent(ACTION_POINT_TOOLS).setPackage(app.getPackageName());
        final List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(intent, 0);
        if (handlers.isEmpty())
            throw new IllegalStateException("No activity handles " + ACTION_POINT_TOOLS);
        return intent.setClassName(app.getPackageName(), handlers.get(0).activityInfo.name)
                .putExtra("INTENT_EXTRA_ITEM_ID", pointId)
                .putExtra("INTENT_EXTRA_PACKAGE_NAME", PACKAGE);
    }

    /** Serves a stored point as ".../waypoint/ID": one row of id and the point's bytes. */
    public static class DataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final MatrixCursor cursor = new MatrixCursor(new String[] {"id", "data"});
            final List<String> path = uri.getPathSegments();
            if (path.size() == 2 && path.get(0).equals("waypoint")) {
                final Point point = points.get(Long.parseLong(path.get(1)));
                if (point != null)
                    cursor.addRow(new Object[] {point.getId(), point.getAsBytes()});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
