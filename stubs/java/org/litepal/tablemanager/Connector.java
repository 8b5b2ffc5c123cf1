package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Small replacement of LitePal's Connector (org.litepal.tablemanager), written from this
 * project's callers: opens the database named in assets/litepal.xml and makes sure every mapped
 * class has its table, so raw queries on those tables work before anything is saved.
 */
public class Connector {

    private static SQLiteOpenHelper sHelper;
    private static Context sHelperContext;

    public static synchronized SQLiteDatabase getDatabase() {
        Context context = LitePalApplication.getContext();
        // A new application (as each Robolectric test makes) gets its own database.
        if (sHelper == null || sHelperContext != context) {
            String name = "litepal";
            int version = 1;
            final List<String> mapping = new ArrayList<>();
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                    if (e != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("dbname".equals(parser.getName())) {
                        name = parser.getAttributeValue(null, "value");
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                    } else if ("mapping".equals(parser.getName())) {
                        mapping.add(parser.getAttributeValue(null, "class"));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read assets/litepal.xml", e);
            }
            sHelper = new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                // The version read from litepal.xml reaches only SQLiteOpenHelper, and this
                // onUpgrade does nothing, so raising it changes nothing beyond what onOpen's
                // Tables.ensure adds. LitePal itself upgrades the mapped tables when the version
                // changes.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    for (String className : mapping) {
                        try {
                            Tables.ensure(db, Class.forName(className));
                        } catch (ClassNotFoundException e) {
                            throw new IllegalStateException("litepal.xml maps a missing class " + className, e);
                        }
                    }
                }
            };
            sHelperContext = context;
        }
        return sHelper.getWritableDatabase();
    }
}
