package app.sales.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: the shop categories (bayncode), the user row that a login stores
 * (users) and the sales with their receipts (CustomerOrder). The queries are in strings.xml.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ebarimtprinter.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bayncode (code TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE users (username TEXT, password TEXT, treasurer_code TEXT, companyname TEXT,"
                + " phone TEXT, pending TEXT, name TEXT, ttd TEXT, str_date TEXT, end_date TEXT, posapi TEXT,"
                + " customerstatus TEXT)");
        db.execSQL("CREATE TABLE CustomerOrder (docnum TEXT PRIMARY KEY, docdate TEXT, billno INTEGER, amount REAL,"
                + " created TEXT, buyername TEXT, buyerttd TEXT, username TEXT, lottery TEXT, dtd TEXT, qrcode TEXT,"
                + " billtype TEXT, citytax REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only schema so far
    }
}
