/*
 * Lists the day's or month's sales from the local SQLite database, shows their totals with VAT and
 * city-tax (НХАТ) breakdowns, and prints a receipt for a sale on a Bluetooth printer. onCreate
 * reads the view type and date from the launching intent and picks a paired printer. It creates a
 * BluetoothPrinter that reports connection changes to connectionHandler, then calls loadSales. The
 * date picker and the month checkbox change viewType and dateFilter and call loadSales again.
 * printReceipt assembles the receipt text in a StringBuilder and sends it to the printer in this
 * order: a logo bitmap, ESC/POS setup bytes, the text encoded by encodeText, the QR code, and
 * blank feed lines. printerConnected is shared by the handler, onActivityResult and printReceipt.
 */
package mk.mspdt.ebarimtprinter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.BluetoothPrinter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.sales.ui.AppPreferences;
import app.sales.ui.DatabaseHelper;
import app.sales.ui.PrinterDataEncoder;
import app.sales.ui.QrBitmapEncoder;
import app.sales.ui.SaleItem;
import app.sales.ui.SalesListAdapter;

public class SalesViewActivity extends Activity {

	private DatePickerDialog datePicker;

	ListView listView;
	SalesListAdapter salesAdapter;
	EditText searchField;

	/**
	 * Date text shown in the search field and passed to SalesListAdapter. The TextWatcher replaces
	 * it with the field's text lowercased in the default locale.
	 */
	String filterText = "";
	/**
	 * With viewType 1 this is a "yyyy-MM-dd" string bound as a query argument. With viewType 2 it
	 * is a SQL condition that loadSales splices between two query strings.
	 */
	String dateFilter;
	/**
	 * 1 shows one day and 2 shows one month. loadSales runs a query only for these two values.
	 */
	int viewType = 1;

	/**
	 * Shared by the three buttons: a tap within 1000 ms of the last accepted tap is ignored.
	 */
	private long lastClickTime = 0;
	/**
	 * Row index highlighted by the adapter. printReceipt resets it to 1 after printing.
	 */
	int selectedPosition = 1;

	SharedPreferences prefs;
	private AppPreferences settings;
	ArrayList<SaleItem> sales = new ArrayList<SaleItem>();
	/**
	 * Set true by onActivityResult and by the STATE_CONNECTED message, and set false by the other
	 * connection messages. printReceipt refuses to print while it is false.
	 */
	boolean printerConnected = false;
	BluetoothPrinter printer = null;

	/**
	 * Chosen in onCreate from the paired devices or in onActivityResult from the device list.
	 * printReceipt returns without output while it is null.
	 */
	BluetoothDevice printerDevice = null;

	/**
	 * Set to this instance in onCreate.
	 */
	public static Activity activeActivity;

	// Builds a raster image command (GS v 0) from a bitmap; dark pixels become printed dots
	public static byte[] bitmapToBytes(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		List<String> list = new ArrayList<String>();

		// Rows are padded to whole bytes. For w = 100, byteWidth is 12 and m is 4, so 4 zero bits
		// are added to each row and byteWidth becomes 13, giving 104 bits per row.
		int byteWidth = w / 8;

		int m = w % 8;

		String blankStr = "";

		if (m > 0) {

			for (int j = 0; j < 8 - m; j++) {
				blankStr += "0";
			}

			byteWidth++;

		}

		// Each row becomes a string of '0' and '1' characters exactly byteWidth * 8 long, one
		// character per pixel plus the padding.
		for (int i = 0; i < h; i++) {

			StringBuffer sb = new StringBuffer();

			for (int j = 0; j < w; j++) {
				int pixel = bitmap.getPixel(j, i);

				// Alpha is ignored. A pixel stays blank only when all three channels exceed 160:
				// (200,200,200) is blank, while (128,128,128) or (255,255,100) print a dot.
				int red = (pixel >> 16) & 0xff;
				int green = (pixel >> 8) & 0xff;
				int blue = pixel & 0xff;

				if (red > 160 && green > 160 && blue > 160) {
					sb.append("0");
				} else {
					sb.append("1");
				}

			}

			if (m > 0) {
				sb.append(blankStr);
			}

			list.add(sb.toString());

		}

		// The row bit strings go to PrinterDataEncoder.binaryListToHexList, and its result follows
		// the header in the list that hexListToBytes turns into the returned array.
		List<String> bmpHexList = PrinterDataEncoder.binaryListToHexList(list);

		// Width in bytes and height are each written as a two-digit low byte followed by "00" as
		// the high byte. Values above 0xFF return null: a 300-row bitmap gives "12c" and is
		// rejected, and widths over 2040 pixels are rejected the same way.
		String byteWidthHex = Integer.toHexString(byteWidth);

		if (byteWidthHex.length() > 2) {
			Log.e("decodeBitmap error",
					" width is too large");
			return null;
		} else if (byteWidthHex.length() == 1) {
			byteWidthHex = "0" + byteWidthHex;
		}

		// The high width byte is always zero, so byteWidth 13 becomes "0d00".
		byteWidthHex += "00";

		String heightStr = Integer.toHexString(h);

		if (heightStr.length() > 2) {
			Log.e("decodeBitmap error",
					"height is too large");
			return null;
		} else if (heightStr.length() == 1) {
			heightStr = "0" + heightStr;
		}

		heightStr += "00";

		List<String> commandList = new ArrayList<String>();
		// GS v 0 with mode 0, followed by the width and height bytes built above, then the row
		// data.
		commandList.add("1D763000" + byteWidthHex + heightStr);
		commandList.addAll(bmpHexList);

		return PrinterDataEncoder.hexListToBytes(commandList);
	}

	@SuppressLint("SdCardPath")
	private void printLogoFile(String filename) {
		String fullPath = Environment.getExternalStorageDirectory() + File.separator + "eBarimtPrinter" + File.separator + filename;
		File logofile = new File(fullPath);
		if (logofile.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(fullPath, options);

			byte[] command = bitmapToBytes(bitmap);
			this.printer.write(command);
		}
	}

	/**
	 * The dialog opens on today's date. Picking a date sets dateFilter and the search field and
	 * reloads the list. Cancelling the dialog changes nothing.
	 */
	private void showDatePicker() {
		Calendar cal = Calendar.getInstance();
		datePicker = new DatePickerDialog(SalesViewActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {

				Calendar cl = Calendar.getInstance();
				// DatePicker months are zero-based, as Calendar.set expects, so the value passes
				// through unchanged.
				cl.set(selectedYear,selectedMonth, selectedDay);

				SimpleDateFormat monthDate = new SimpleDateFormat("yyyy-MM", Locale.US);
				String month_name = monthDate.format(cl.getTime());

				SimpleDateFormat date1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				// Month view builds a text range from day "01" to day "31" of the chosen month.
				// docdate is compared as a string, so the fixed "31" bound covers every month's
				// last day. Setting the field text also triggers the TextWatcher, which updates
				// filterText.
				if(viewType==2){
					searchField.setText(month_name + "-01");
					dateFilter = " docdate>='" + month_name + "-01' and docdate<='" + month_name + "-31'";
				}
				else{
					// Day view uses the plain date both as the bound query argument and as the
					// displayed text.
					dateFilter = date1.format(cl.getTime());
					searchField.setText(date1.format(cl.getTime()));
				}

				// The list is reloaded only after a date is chosen.
				loadSales();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

		datePicker.show();
	}

	// Maps each character to the byte of the printer's code page
	private byte[] encodeText(String txt)
	{
		// The array has 25 more bytes than the text has characters. Unused positions stay 0x00 and
		// are sent to the printer with the text. For "Aб 1" the bytes are 0x41, 0xA1, 0x7F, 0x31,
		// followed by 25 zero bytes.
		byte[] textData = new byte[txt.length() + 25];
		// Each piece of the split is one character. A character that matches none of the branches
		// below is dropped, and b does not advance for it. At most one branch matches each piece.
		String[] arr = txt.split("");
		int b=0;
		for (String ch : arr)
		{
			if (ch.equals("\n")) {
				textData[b]=0x0A;
				b++;
			}
			// An empty piece is written as a 0x00 byte.
			if (ch.equals("")) {
				textData[b]=0x00;
				b++;
			}
			if (ch.equals(",")) {
				textData[b]=0x2C;
				b++;
			}
			// A space is written as 0x7F, not as its ASCII value.
			if (ch.equals(" ")) {
				textData[b]=0x7F;
				b++;
			}
			if (ch.equals("\"")) {
				textData[b]=0x22;
				b++;
			}
			if (ch.equals(".")) {
				textData[b]=0x2E;
				b++;
			}
			if (ch.equals("\\")) {
				textData[b]=0x5C;
				b++;
			}
			if (ch.equals("(")) {
				textData[b]=0x28;
				b++;
			}
			if (ch.equals(")")) {
				textData[b]=0x29;
				b++;
			}
			if (ch.equals(":")) {
				textData[b]=0x3A;
				b++;
			}
			if (ch.equals(";")) {
				textData[b]=0x3B;
				b++;
			}
			if (ch.equals("-")) {
				textData[b]=0x2D;
				b++;
			}
			if (ch.equals("&")) {
				textData[b]=0x26;
				b++;
			}
			if (ch.equals("$")) {
				textData[b]=0x24;
				b++;
			}
			if (ch.equals("!")) {
				textData[b]=0x21;
				b++;
			}
			if (ch.equals("#")) {
				textData[b]=0x23;
				b++;
			}
			if (ch.equals("%")) {
				textData[b]=0x25;
				b++;
			}
			if (ch.equals("'")) {
				textData[b]=0x27;
				b++;
			}
			if (ch.equals("*")) {
				textData[b]=0x2A;
				b++;
			}
			if (ch.equals("+")) {
				textData[b]=0x2B;
				b++;
			}
			if (ch.equals("/")) {
				textData[b]=0x2F;
				b++;
			}
			// "№" is written as 0xFC.
			if (ch.equals("№")) {
				textData[b]=(byte)0xFC;
				b++;
			}
			if (ch.equals("0")) {
				textData[b]=0x30;
				b++;
			}
			if (ch.equals("1")) {
				textData[b]=0x31;
				b++;
			}
			if (ch.equals("2")) {
				textData[b]=0x32;
				b++;
			}
			if (ch.equals("3")) {
				textData[b]=0x33;
				b++;
			}
			if (ch.equals("4")) {
				textData[b]=0x34;
				b++;
			}
			if (ch.equals("5")) {
				textData[b]=0x35;
				b++;
			}
			if (ch.equals("6")) {
				textData[b]=0x36;
				b++;
			}
			if (ch.equals("7")) {
				textData[b]=0x37;
				b++;
			}
			if (ch.equals("8")) {
				textData[b]=0x38;
				b++;
			}
			if (ch.equals("9")) {
				textData[b]=0x39;
				b++;
			}
			if (ch.equals("=")) {
				textData[b]=0x3D;
				b++;
			}
			if (ch.equals("?")) {
				textData[b]=0x3F;
				b++;
			}
			if (ch.equals("_")) {
				textData[b]=0x5F;
				b++;
			}
			if (ch.equals("@")) {
				textData[b]=0x40;
				b++;
			}
			if (ch.equals("A")) {
				textData[b]=0x41;
				b++;
			}
			if (ch.equals("B")) {
				textData[b]=0x42;
				b++;
			}
			if (ch.equals("C")) {
				textData[b]=0x43;
				b++;
			}
			if (ch.equals("D")) {
				textData[b]=0x44;
				b++;
			}
			if (ch.equals("E")) {
				textData[b]=0x45;
				b++;
			}
			if (ch.equals("F")) {
				textData[b]=0x46;
				b++;
			}
			if (ch.equals("G")) {
				textData[b]=0x47;
				b++;
			}
			if (ch.equals("H")) {
				textData[b]=0x48;
				b++;
			}
			if (ch.equals("I")) {
				textData[b]=0x49;
				b++;
			}
			if (ch.equals("J")) {
				textData[b]=0x4A;
				b++;
			}
			if (ch.equals("K")) {
				textData[b]=0x4B;
				b++;
			}
			if (ch.equals("L")) {
				textData[b]=0x4C;
				b++;
			}
			if (ch.equals("M")) {
				textData[b]=0x4D;
				b++;
			}
			if (ch.equals("N")) {
				textData[b]=0x4E;
				b++;
			}
			if (ch.equals("O")) {
				textData[b]=0x4F;
				b++;
			}
			if (ch.equals("P")) {
				textData[b]=0x50;
				b++;
			}
			if (ch.equals("Q")) {
				textData[b]=0x51;
				b++;
			}
			if (ch.equals("R")) {
				textData[b]=0x52;
				b++;
			}
			if (ch.equals("S")) {
				textData[b]=0x53;
				b++;
			}
			if (ch.equals("T")) {
				textData[b]=0x54;
				b++;
			}
			if (ch.equals("U")) {
				textData[b]=0x55;
				b++;
			}
			if (ch.equals("V")) {
				textData[b]=0x56;
				b++;
			}
			if (ch.equals("W")) {
				textData[b]=0x57;
				b++;
			}
			if (ch.equals("X")) {
				textData[b]=0x58;
				b++;
			}
			if (ch.equals("Y")) {
				textData[b]=0x59;
				b++;
			}
			if (ch.equals("Z")) {
				textData[b]=0x5A;
				b++;
			}
			if (ch.equals("[")) {
				textData[b]=0x5B;
				b++;
			}
			if (ch.equals("]")) {
				textData[b]=0x5D;
				b++;
			}
			if (ch.equals("^")) {
				textData[b]=0x5E;
				b++;
			}
			if (ch.equals("`")) {
				textData[b]=0x60;
				b++;
			}
			if (ch.equals("a")) {
				textData[b]=0x61;
				b++;
			}
			if (ch.equals("b")) {
				textData[b]=0x62;
				b++;
			}
			if (ch.equals("c")) {
				textData[b]=0x63;
				b++;
			}
			if (ch.equals("d")) {
				textData[b]=0x64;
				b++;
			}
			if (ch.equals("e")) {
				textData[b]=0x65;
				b++;
			}
			if (ch.equals("f")) {
				textData[b]=0x66;
				b++;
			}
			if (ch.equals("g")) {
				textData[b]=0x67;
				b++;
			}
			if (ch.equals("h")) {
				textData[b]=0x68;
				b++;
			}
			if (ch.equals("i")) {
				textData[b]=0x69;
				b++;
			}
			if (ch.equals("j")) {
				textData[b]=0x6A;
				b++;
			}
			if (ch.equals("k")) {
				textData[b]=0x6B;
				b++;
			}
			if (ch.equals("l"))	{
				textData[b]=0x6C;
				b++;
			}
			if (ch.equals("m"))	{
				textData[b]=0x6D;
				b++;
			}
			if (ch.equals("n"))	{
				textData[b]=0x6E;
				b++;
			}
			if (ch.equals("o"))	{
				textData[b]=0x6F;
				b++;
			}
			if (ch.equals("p")) {
				textData[b]=0x70;
				b++;
			}
			if (ch.equals("q")) {
				textData[b]=0x71;
				b++;
			}
			if (ch.equals("r")) {
				textData[b]=0x72;
				b++;
			}
			if (ch.equals("s")) {
				textData[b]=0x73;
				b++;
			}
			if (ch.equals("t")) {
				textData[b]=0x74;
				b++;
			}
			if (ch.equals("u")) {
				textData[b]=0x75;
				b++;
			}
			if (ch.equals("v")) {
				textData[b]=0x76;
				b++;
			}
			if (ch.equals("w")) {
				textData[b]=0x77;
				b++;
			}
			if (ch.equals("x")) {
				textData[b]=0x78;
				b++;
			}
			if (ch.equals("y")) {
				textData[b]=0x79;
				b++;
			}
			if (ch.equals("z")) {
				textData[b]=0x7A;
				b++;
			}
			if (ch.equals("{")) {
				textData[b]=0x7B;
				b++;
			}
			if (ch.equals("|")) {
				textData[b]=0x7C;
				b++;
			}
			if (ch.equals("}")) {
				textData[b]=0x7D;
				b++;
			}
			if (ch.equals("~"))	{
				textData[b]=0x7E;
				b++;
			}
			// Lowercase а to п take 0xA0 to 0xAF and р to я take 0xE0 to 0xEF. The letters ё, ө
			// and ү follow separately at 0xF1, 0xF3 and 0xF5.
			if (ch.equals("а")) {
				textData[b]=(byte) 0xA0;
				b++;
			}
			if (ch.equals("б")) {
				textData[b]=(byte) 0xA1;
				b++;
			}
			if (ch.equals("в")) {
				textData[b]=(byte) 0xA2;
				b++;
			}
			if (ch.equals("г")) {
				textData[b]=(byte) 0xA3;
				b++;
			}
			if (ch.equals("д")) {
				textData[b]=(byte) 0xA4;
				b++;
			}
			if (ch.equals("е")) {
				textData[b]=(byte) 0xA5;
				b++;
			}
			if (ch.equals("ж")) {
				textData[b]=(byte) 0xA6;
				b++;
			}
			if (ch.equals("з")) {
				textData[b]=(byte) 0xA7;
				b++;
			}
			if (ch.equals("и")) {
				textData[b]=(byte) 0xA8;
				b++;
			}
			if (ch.equals("й")) {
				textData[b]=(byte) 0xA9;
				b++;
			}
			if (ch.equals("к")) {
				textData[b]=(byte) 0xAA;
				b++;
			}
			if (ch.equals("л")) {
				textData[b]=(byte) 0xAB;
				b++;
			}
			if (ch.equals("м")) {
				textData[b]=(byte) 0xAC;
				b++;
			}
			if (ch.equals("н")) {
				textData[b]=(byte) 0xAD;
				b++;
			}
			if (ch.equals("о")) {
				textData[b]=(byte) 0xAE;
				b++;
			}
			if (ch.equals("п")) {
				textData[b]=(byte) 0xAF;
				b++;
			}
			if (ch.equals("р")) {
				textData[b]=(byte) 0xE0;
				b++;
			}
			if (ch.equals("с")) {
				textData[b]=(byte) 0xE1;
				b++;
			}
			if (ch.equals("т")) {
				textData[b]=(byte) 0xE2;
				b++;
			}
			if (ch.equals("у")) {
				textData[b]=(byte) 0xE3;
				b++;
			}
			if (ch.equals("ф")) {
				textData[b]=(byte) 0xE4;
				b++;
			}
			if (ch.equals("х")) {
				textData[b]=(byte) 0xE5;
				b++;
			}
			if (ch.equals("ц")) {
				textData[b]=(byte) 0xE6;
				b++;
			}
			if (ch.equals("ч")) {
				textData[b]=(byte) 0xE7;
				b++;
			}
			if (ch.equals("ш")) {
				textData[b]=(byte) 0xE8;
				b++;
			}
			if (ch.equals("щ")) {
				textData[b]=(byte) 0xE9;
				b++;
			}
			if (ch.equals("ъ")) {
				textData[b]=(byte) 0xEA;
				b++;
			}
			if (ch.equals("ы")) {
				textData[b]=(byte) 0xEB;
				b++;
			}
			if (ch.equals("ь")) {
				textData[b]=(byte) 0xEC;
				b++;
			}
			if (ch.equals("э")) {
				textData[b]=(byte) 0xED;
				b++;
			}
			if (ch.equals("ю")) {
				textData[b]=(byte) 0xEE;
				b++;
			}
			if (ch.equals("я")) {
				textData[b]=(byte) 0xEF;
				b++;
			}

			if (ch.equals("ё")) {
				textData[b]=(byte)0xF1;
				b++;
			}

			if (ch.equals("ө")) {
				textData[b]=(byte)0xF3;
				b++;
			}

			if (ch.equals("ү")) {
				textData[b]=(byte)0xF5;
				b++;
			}

			// Uppercase А to Я take 0x80 to 0x9F. Ө, Ү and Ё follow at 0xF2, 0xF4 and 0xF0.
			if (ch.equals("А")) {
				textData[b]=(byte)0x80;
				b++;
			}
			if (ch.equals("Б")) {
				textData[b]=(byte)0x81;
				b++;
			}
			if (ch.equals("В")) {
				textData[b]=(byte)0x82;
				b++;
			}
			if (ch.equals("Г")) {
				textData[b]=(byte)0x83;
				b++;
			}
			if (ch.equals("Д")) {
				textData[b]=(byte)0x84;
				b++;
			}
			if (ch.equals("Е")) {
				textData[b]=(byte)0x85;
				b++;
			}
			if (ch.equals("Ж")) {
				textData[b]=(byte)0x86;
				b++;
			}
			if (ch.equals("З")) {
				textData[b]=(byte)0x87;
				b++;
			}
			if (ch.equals("И")) {
				textData[b]=(byte)0x88;
				b++;
			}
			if (ch.equals("Й")) {
				textData[b]=(byte)0x89;
				b++;
			}
			if (ch.equals("К")) {
				textData[b]=(byte)0x8A;
				b++;
			}
			if (ch.equals("Л")) {
				textData[b]=(byte)0x8B;
				b++;
			}
			if (ch.equals("М")) {
				textData[b]=(byte)0x8C;
				b++;
			}
			if (ch.equals("Н")) {
				textData[b]=(byte)0x8D;
				b++;
			}
			if (ch.equals("О")) {
				textData[b]=(byte)0x8E;
				b++;
			}
			if (ch.equals("П"))	{
				textData[b]=(byte)0x8F;
				b++;
			}
			if (ch.equals("Р"))	{
				textData[b]=(byte)0x90;
				b++;
			}
			if (ch.equals("С")) {
				textData[b]=(byte)0x91;
				b++;
			}
			if (ch.equals("Т")) {
				textData[b]=(byte)0x92;
				b++;
			}
			if (ch.equals("У")) {
				textData[b]=(byte)0x93;
				b++;
			}
			if (ch.equals("Ф")) {
				textData[b]=(byte)0x94;
				b++;
			}
			if (ch.equals("Х")) {
				textData[b]=(byte)0x95;
				b++;
			}
			if (ch.equals("Ц")) {
				textData[b]=(byte)0x96;
				b++;
			}
			if (ch.equals("Ч")) {
				textData[b]=(byte)0x97;
				b++;
			}
			if (ch.equals("Ш")) {
				textData[b]=(byte)0x98;
				b++;
			}
			if (ch.equals("Щ")) {
				textData[b]=(byte)0x99;
				b++;
			}
			if (ch.equals("Ъ")) {
				textData[b]=(byte)0x9A;
				b++;
			}
			if (ch.equals("Ы")) {
				textData[b]=(byte)0x9B;
				b++;
			}
			if (ch.equals("Ь")) {
				textData[b]=(byte)0x9C;
				b++;
			}
			if (ch.equals("Э")) {
				textData[b]=(byte)0x9D;
				b++;
			}
			if (ch.equals("Ю")) {
				textData[b]=(byte)0x9E;
				b++;
			}
			if (ch.equals("Я")) {
				textData[b]=(byte)0x9F;
				b++;
			}
			if (ch.equals("Ө")) {
				textData[b]=(byte)0xF2;
				b++;
			}
			if (ch.equals("Ү")) {
				textData[b]=(byte)0xF4;
				b++;
			}
			if (ch.equals("Ё")) {
				textData[b]=(byte)0xF0;
				b++;
			}
		}
		return textData;
	}

	/**
	 * Text lines are laid out for 42 columns. The receipt is sent in several writes, and their
	 * order matters because each ESC/POS setting applies to the bytes that follow it.
	 */
	public void printReceipt(SaleItem saleItem) {
		if (printerDevice == null)
			return;

		if (!printerConnected) {
			Toast.makeText(getApplicationContext(), "Принтертэй холболт үүсэж чадсангүй. Та принтер болон bluetooth шалгана уу!", Toast.LENGTH_LONG).show();
			return;
		}
		StringBuilder printData = new StringBuilder();
		Toast.makeText(getApplicationContext(), "Хэвлэж байна...! Түр хүлээнэ үү.", Toast.LENGTH_LONG).show();

		// Company and cashier details come from the "eloginPrefs" SharedPreferences under keys
		// held in string resources. A missing key prints as an empty value.
		String companyname = prefs.getString(getResources().getString(R.string.loginPrefs_companyname), "");
		String fullname = prefs.getString(getResources().getString(R.string.loginPrefs_name), "");
		String companyphone = prefs.getString(getResources().getString(R.string.loginPrefs_phone), "");
		String companyttd = prefs.getString(getResources().getString(R.string.loginPrefs_ttd), "");

		// s1 is the total width of the bill-number part of the line and s2 the padded length of
		// the number. For bill "7" the number becomes "0007" and s3 = 29 - 4 - 4 = 21.
		// "BillNo:0007" (11 characters) plus 21 spaces plus "POS #:0001" (10 characters) fills 42
		// columns.
		int s1 = 29, s2 = 4;
		String billNo = saleItem.getBillNo();
		// The checks run in sequence, but after one of them pads the number its length is 4, so
		// the later checks do not fire. Empty numbers and numbers of 4 or more characters are left
		// as they are.
		if(billNo.length() == 1)
			billNo = "000" + billNo;
		if(billNo.length() == 2)
			billNo = "00" + billNo;
		if(billNo.length() == 3)
			billNo = "0" + billNo;
		int s3 = s1 - billNo.length()-s2;

		String txLine = "BillNo:" + billNo;
		String space = "";
		for (int i = 0; i < s3; i++)
			space += " ";
		txLine += space;
		txLine += "POS #:0001";

		String space1 = "";
		for (int i = 0; i < 14; i++)
			space1 += " ";

		Date today = new Date();
		// These formatters use the default locale that onCreate sets.
		String line4 = "Огноо:" + new SimpleDateFormat("yyyy-MM-dd").format(today) + space1 + "Цаг:" + new SimpleDateFormat("HH:mm:ss").format(today);

		String line1 = "";
		// Bill type "3" selects the first title and, further down, adds the buyer's name and ТТД
		// lines. Every other type gets the second title.
		if(saleItem.getBillType().equals("3"))
			line1 = "БАЙГУУЛЛАГАД ОЧИХ БАРИМТ";
		else
			line1 = "ИРГЭНД ОЧИХ БАРИМТ";

		// Centres the title by putting (42 - length) / 2 spaces on each side. The 18-character
		// title gets 12 spaces per side and the 24-character title 9 spaces per side, giving 42
		// columns either way.
		int s4 = 42 - line1.length();
		String temp = "";
		for (int i = 0; i < s4/2; i++)
			temp += " ";

		printData.append(temp);
		printData.append(line1);
		printData.append(temp);
		printData.append("\n");

		printData.append("Байгууллагын нэр:" + companyname);
		printData.append("\n");
		printData.append("РД:"+companyttd+"  ");
		printData.append("\n");

		// The ДДТД line is printed only when the bill id is non-empty.
		if(!saleItem.getBillId().equals("")) {
			printData.append("ДДТД:");
			printData.append(saleItem.getBillId());
			printData.append("\n");
		}

		if(saleItem.getBillType().equals("3")) {
			printData.append("Худалдан авагчийн нэр:"  + saleItem.getCustomerName());
			printData.append("\n");
			printData.append("ТТД:"+saleItem.getCustomerTtd());
			printData.append("\n");
		}

		printData.append(txLine);
		printData.append("\n");
		printData.append("Кассчин: " + fullname);
		printData.append("\n");
		printData.append(line4);
		printData.append("\n");
		printData.append("------------------------------------------");
		printData.append("\n");
		// The amount string is parsed with Float.valueOf, which throws NumberFormatException on
		// non-numeric text. A fractional part selects two decimals with grouping, so 12345.5
		// prints as "12,345.50" and 12345 prints as "12,345".
		float totalamount = Float.valueOf(saleItem.getAmount());
		int amountLength;
		float fraction = totalamount - ((int) totalamount);
		if(fraction>0)
			amountLength = String.format("%,.2f",totalamount).length();
		else
			amountLength = String.format("%,.0f",totalamount).length();

		// The amount line is kept at 41 characters: the 29-character label, s5 - 1 spaces (the
		// loop starts at 1), then the amount. For "12,345", amountLength = 6, s5 = 42 - 6 - 29 = 7,
		// giving 6 spaces and 29 + 6 + 6 = 41. Amounts longer than 13 characters leave no spaces and take
		// the two-line branch below.
		int s5 = 42 - amountLength - 13 - 8 - 8;
		String strtotal = "";
		for (int i = 1; i < s5; i++)
			strtotal += " ";

		String strtotal3 = "";
		if(fraction>0)
			strtotal3 =String.format("%,.2f",totalamount);
		else
			strtotal3 =String.format("%,.0f",totalamount);

		String strFull = "Бараа үйчилгээний үнийн дүн: " + strtotal + strtotal3;
		int lineLength = strFull.length();
		// In the long case the label gets its own line and the amount is right-aligned on the
		// next. s6 - 1 spaces precede it, so a 16-character amount gets 25 spaces and the line
		// ends at column 41.
		if (lineLength > 41) {
			int s6 = 42 - strtotal3.length();
			String strtotal2 = "";
			for (int i = 1; i < s6; i++)
				strtotal2 += " ";

			printData.append("Бараа үйчилгээний үнийн дүн: ");
			printData.append("\n");
			printData.append(strtotal2);
			printData.append(strtotal3);
		} else
			printData.append(strFull);

		printData.append("\n");
		printData.append("------------------------------------------");
		// The city tax comes from the sale's own stored value, unlike VAT, which is derived from
		// the total below.
		float ntotalamount = Float.valueOf(saleItem.getNxatAmount());
		if (settings.isVat()) {
			// VAT is taken as included at 10%: total minus total * 100 / 110. A total of 1100
			// gives 100 VAT and 1000 net. The lines are printed only when the result is positive.
			float vatAmount = totalamount - ((100 * totalamount) / 110);
			if (vatAmount > 0) {
				float netAmount = totalamount - vatAmount;
				String netText;
				if ((netAmount - ((int) netAmount)) > 0) {
					printData.append("\n");
					printData.append("НӨАТгүй: ");
					netText = String.format("%,.2f", netAmount);
				} else {
					printData.append("\n");
					printData.append("НӨАТгүй: ");
					netText = String.format("%,.0f", netAmount);
				}
				printData.append(netText);
				printData.append("\n");
				String vatText;
				if ((vatAmount - ((int) vatAmount)) > 0) {
					printData.append("НӨАТ: ");
					vatText = String.format("%,.2f", vatAmount);
				} else {
					printData.append("НӨАТ: ");
					vatText = String.format("%,.0f", vatAmount);
				}
				printData.append(vatText);

				// With VAT on, the city tax goes on the same line as the VAT, and only when it is
				// positive.
				if (settings.isNxat()) {
					if (ntotalamount > 0) {
						String nxatText;
						if ((ntotalamount - ((int) ntotalamount)) > 0) {
							printData.append(" НХАТ: ");
							nxatText = String.format("%,.2f", ntotalamount);
						} else {
							printData.append(" НХАТ: ");
							nxatText = String.format("%,.0f", ntotalamount);
						}
						printData.append(nxatText);
					}
				}
			}
		}
		else{
			// With VAT off, the city tax still prints on its own line when enabled and positive.
			if(settings.isNxat()){
				if (ntotalamount > 0) {
					String nxatText;
					if ((ntotalamount - ((int) ntotalamount)) > 0) {
						printData.append("\n");
						printData.append(" НХАТ: ");
						nxatText = String.format("%,.2f", ntotalamount);
					} else {
						printData.append("\n");
						printData.append(" НХАТ: ");
						nxatText = String.format("%,.0f", ntotalamount);
					}
					printData.append(nxatText);
				}
			}
		}

		printData.append("\n");
		// The receipt text assembled so far is written to the debug log under the tag "GPS".
		Log.d("GPS",printData.toString());

		// The logo is sent before the setup commands and the text.
		printLogoFile("b1_header_belneer.bmp");

		// One three-byte array is rewritten for each ESC/POS setting. Each write sends all three
		// bytes.
		byte[] command = new byte[3];
		command[0] = 0x1B;
		command[1] = 0x4D;
		command[2] = 0x2;
		printer.write(command);

		command[0] = 0x1C;
		command[1] = 0x2E;
		printer.write(command);

		command[0] = 0x1B;
		command[1] = 0x52;
		command[2] = 0;
		printer.write(command);

		// ESC t selects the character code table that the bytes above 0x7F from encodeText are
		// read through. The table is 17 by default and 7 when the saved printer name matches the
		// one checked here.
		command[0] = 0x1B;
		command[1] = 0x74;
		command[2] = 17;
		if(settings.getPrinterName().equals("RPP300")) {
			command[0] = 0x1B;
			command[1] = 0x74;
			command[2] = 7;
		}
		printer.write(command);

		command[0] = 0x1D;
		command[1] = 0x21;
		command[2] = 0;
		printer.write(command);

		command[0] = 0x1B;
		command[1] = 0x21;
		command[2] = 1;
		printer.write(command);


		// The lottery line is appended after the setup commands are written but before the text is
		// encoded, so it still prints as part of the text block. It is skipped when empty or when
		// it is the literal "null", and it is centred the same way as the title.
		String lottery = saleItem.getLottery().trim();
		if(!lottery.equals("") && !lottery.equals("null")) {
			String lotteryLine = "Сугалаа: " + lottery;
			int cc = (42 - lotteryLine.length())/2;

			String lotterySpace = "";
			for (int i = 0; i < cc; i++)
				lotterySpace += " ";

			printData.append(lotterySpace);
			printData.append(lotteryLine);
			printData.append(lotterySpace);
			printData.append("\n");
		}

		byte[] data = encodeText(printData.toString());

		printer.write(data);

		// printData is cleared next, so the QR step and the trailing feed lines start from empty
		// text.
		String qrCode = saleItem.getQrData();

		printData = new StringBuilder();
		if(!qrCode.equals("")) {
			// A printer whose device name equals "BlueTooth Printer" receives the QR data as a
			// native printer command. Any other printer receives the QR code drawn as a raster
			// image.
			if (printerDevice.getName().equals("BlueTooth Printer")) {
				byte[] qrbytearray = qrCode.getBytes();
				// The 2-byte little-endian length counts the data plus 3. A 100-byte payload gives
				// 103, sent as 0x67 0x00. The 7-byte header size is hard-coded in the copies below
				// and must match qrHeader.
				int length = qrbytearray.length + 3;
				byte[] qrHeader = new byte[]{0x1B, 0x5A, 0x01, 0x01, 0x4, (byte) (length % 256), (byte) (length / 256)};
				byte[] qrCodeBytes = new byte[qrbytearray.length + qrHeader.length];
				System.arraycopy(qrHeader, 0, qrCodeBytes, 0, 7);
				System.arraycopy(qrbytearray, 0, qrCodeBytes, 7, qrbytearray.length);

				printData.append("\n");
				data = encodeText(printData.toString());
				printer.write(data);

				byte[] bs = new byte[3];
				bs[0] = 0x1D;
				bs[1] = 0x78;
				bs[2] = 0x21;
				printer.write(bs);

				printer.write(qrCodeBytes);
			} else {
				// The QR code is rendered to a bitmap at size 225. ESC @ initialises the printer,
				// clearing the modes set above, before the raster bytes from bitmapToBytes are
				// sent.
				QrBitmapEncoder qrBitmapEncoder = new QrBitmapEncoder(qrCode, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 225);
				Bitmap bitmap1 = null;
				try {
					bitmap1 = qrBitmapEncoder.encodeAsBitmap();
				} catch (WriterException e) {
					e.printStackTrace();
				}
				byte[] resetPrint = {0x1B, 0x40};
				printer.write(resetPrint);
				data = bitmapToBytes(bitmap1);
				printer.write(data);
			}
		}
		// Four blank lines feed the paper past the printed content.
		printData.append("\n");
		printData.append("\n");
		printData.append("\n");
		printData.append("\n");
		data = encodeText(printData.toString());
		printer.write(data);

		selectedPosition = 1;
		salesAdapter.setSelectedIndex(selectedPosition);
	}

	public void loadSales() {
		// Local copies of viewType and settings are used here. This settings object is a fresh
		// AppPreferences, separate from the field.
		int viewType = this.viewType;

		sales.clear();
		AppPreferences settings = new AppPreferences(getApplicationContext());
		String vendorId = settings.getLoginUser();
		DatabaseHelper sdb = new DatabaseHelper(this);
		SQLiteDatabase db = sdb.getReadableDatabase();
		Cursor cr = null;

		// Day view binds dateFilter and the vendor as query arguments. Month view concatenates
		// dateFilter into the SQL text and binds only the vendor. Any other viewType leaves the
		// cursor null, so the list is empty and the totals are zero.
		if (viewType == 1) {
			cr = db.rawQuery(getResources().getString(R.string.sql_sel_CustomerOrder), new String[]{dateFilter, vendorId});
		}

		if (viewType == 2) {
			cr = db.rawQuery(getResources().getString(R.string.sql_sel_CustomerOrdersar) + " " + dateFilter + " " + getResources().getString(R.string.sql_sel_CustomerOrdersar1), new String[]{vendorId});
		}

		int items1 = 0;
		float totalamount1 = 0;
		float totalNxatAmount = 0;

		if (cr != null) {
			cr.moveToFirst();
			items1 = cr.getCount();

			if (cr.getCount() > 0) {
				String billno = "";
				float amount1 = 0;
				float ntaxamount = 0;

				while (!cr.isAfterLast()) {

					// A null, blank or "null" amount in column 3 counts as 0.
					if(cr.getString(3) != null && !cr.getString(3).equals("") && !cr.getString(3).equals("null") && !cr.getString(3).trim().isEmpty())
						amount1 = Float.valueOf(cr.getString(3).trim());
					else
						amount1 = 0;

					// Bill numbers are padded to 4 digits. billno is declared outside the loop, so
					// an empty column 2 matches none of these checks and keeps the previous row's
					// value.
					if(cr.getString(2).length() == 1)
						billno = "000" + cr.getString(2);
					if(cr.getString(2).length() == 2)
						billno = "00" + cr.getString(2);
					if(cr.getString(2).length() == 3)
						billno = "0" + cr.getString(2);
					if(cr.getString(2).length() >= 4)
						billno = cr.getString(2);

					// With VAT on, ntaxamount becomes the net part and amount1 the VAT part: 1100
					// gives 1000 and 100. With VAT off, both are 0. They are passed to SaleItem as
					// its fifth and sixth values.
					if(settings.isVat()) {
						ntaxamount = (100 * amount1) / 110;
						amount1 = amount1 - ntaxamount;
					}
					else {
						ntaxamount = 0;
						amount1 = 0;
					}

					// The query must return at least 13 columns in this order. Column 2 is the
					// bill number, column 3 the gross amount and column 12 the city tax (НХАТ) summed
					// into its total.
					SaleItem sale = new SaleItem(cr.getString(0), cr.getString(1), billno, cr.getString(3), Float.toString(amount1), Float.toString(ntaxamount),cr.getString(4),cr.getString(5),cr.getString(6),cr.getString(7),cr.getString(8),cr.getString(9),cr.getString(10),cr.getString(11),cr.getString(12));
					sales.add(sale);

					// The grand total sums the raw column 3 values, not the VAT split above.
					float amount2 = 0;
					if(cr.getString(3) == null || cr.getString(3).trim().equals("") || cr.getString(3).equals("null") || cr.getString(3).trim().isEmpty())
						amount2 = 0;
					else
						amount2 = Float.valueOf(cr.getString(3));

					totalamount1 = totalamount1 + amount2;

					float amount3 = 0;
					if(cr.getString(12) == null || cr.getString(12).trim().equals("") || cr.getString(12).equals("null") || cr.getString(12).trim().isEmpty())
						amount3 = 0;
					else
						amount3 = Float.valueOf(cr.getString(12));

					totalNxatAmount = totalNxatAmount + amount3;

					cr.moveToNext();
				}
			}
			cr.close();
		}
		// Each call opens and closes its own database helper and connection.
		db.close();

		TextView summaryView = (TextView) findViewById(R.id.summary);
		TextView vatSummaryView = (TextView) findViewById(R.id.vatsummary);
		TextView nxatSummaryView = (TextView) findViewById(R.id.nvatsummary);
		TextView novatSummaryView = (TextView) findViewById(R.id.novatsummary);

		TextView countSummaryView = (TextView) findViewById(R.id.summarytoo);
		// The count is the cursor's row count and shows 0 when there are no rows or no cursor.
		countSummaryView.setText("Тоо: " + items1);

		String res;
		if((totalamount1-((int)totalamount1))>0)
			res =  String.format("%,.2f",totalamount1);
		else
			res =String.format("%,.0f",totalamount1);
		summaryView.setText("Нийт дүн: " + res);

		if (settings.isVat()) {
			vatSummaryView.setVisibility(View.VISIBLE);
			novatSummaryView.setVisibility(View.VISIBLE);

			// The VAT and net summaries are computed once from the grand total with the same
			// 100/110 split, not summed from the per-row values.
			float vatAmount = totalamount1 - ((100 * totalamount1) / 110);

			if((vatAmount-((int)vatAmount))>0)
				res =  String.format("%,.2f",vatAmount);
			else
				res =String.format("%,.0f",vatAmount);
			vatSummaryView.setText("НӨАТ: " + res);

			float novatAmount = ((100 * totalamount1) / 110);
			if((novatAmount-((int)novatAmount))>0)
				res =  String.format("%,.2f",novatAmount);
			else
				res =String.format("%,.0f",novatAmount);
			novatSummaryView.setText("НӨАТгүй: " + res);

			// The city-tax summary is shown only when both VAT and НХАТ are enabled. With VAT off,
			// all three breakdown views are hidden.
			if (settings.isNxat()) {
				nxatSummaryView.setVisibility(View.VISIBLE);

				if((totalNxatAmount-((int)totalNxatAmount))>0)
					res =  String.format("НХАТ: %,.2f",totalNxatAmount);
				else
					res =String.format("НХАТ: %,.0f",totalNxatAmount);
				nxatSummaryView.setText(res);
			} else {
				nxatSummaryView.setVisibility(View.GONE);
			}
		} else {
			vatSummaryView.setVisibility(View.GONE);
			nxatSummaryView.setVisibility(View.GONE);
			novatSummaryView.setVisibility(View.GONE);
		}

		// A new adapter is built on every reload, with the current filterText, viewType and
		// selected row.
		salesAdapter = new SalesListAdapter(this, sales, viewType, filterText);
		salesAdapter.setSelectedIndex(selectedPosition);
		listView.setAdapter(salesAdapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 returns from DeviceListActivity with the chosen device's address. That device
		// is stored in settings and connected. Request 2 is the Bluetooth enable prompt, and
		// refusing it closes this activity.
		switch (requestCode) {
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					printerDevice = printer.getDeviceByAddress(address);
					settings.setPrinter(printerDevice.getName(), printerDevice.getAddress());
					this.printer.connect(printerDevice);
				} else {
					return;
				}
				break;
			case 2:
				if (resultCode != Activity.RESULT_OK) {
					finish();
					return;
				}
				else{
					Toast.makeText(this,"Bluetooth open successful",Toast.LENGTH_LONG).show();
				}
				break;
			default:
				return;
		}
		// Both accepted results set the flag here directly, without waiting for connectionHandler
		// to report STATE_CONNECTED. A refused or unknown request returns before this line and
		// leaves the flag unchanged.
		printerConnected = true;
	}

	@Override
	public void onBackPressed() {
		// The printer connection is stopped and dropped before the activity closes.
		if (printer != null) {
			printer.stop();
		}
		printer = null;

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The default locale is set from a resource string. It affects the unlocalised
		// SimpleDateFormat calls, String.format grouping and the lowercasing in the TextWatcher.
		Locale newLocale = new Locale(getResources().getString(R.string.text_en));
		Locale.setDefault(newLocale);

		setContentView(R.layout.activity_salesview);

		activeActivity = this;

		Date today = new Date();
		filterText = new SimpleDateFormat("yyyy-MM-dd").format(today);
		dateFilter = filterText;

		Intent intent = getIntent();
		// viewtype defaults to 1. Whatever viewdate holds becomes both the displayed text and
		// dateFilter, so with viewtype 2 it is spliced into the month query as it stands.
		this.viewType = intent.getIntExtra("viewtype", 1);
		filterText = intent.getStringExtra("viewdate");
		dateFilter = filterText;

		listView = (ListView) findViewById(R.id.listview);

		this.searchField = (EditText) findViewById(R.id.search);
		this.searchField.setText(filterText);
		// TYPE_NULL keeps the soft keyboard from opening. The field is changed only through the
		// date picker opened by its click listener.
		this.searchField.setInputType(InputType.TYPE_NULL);
		this.searchField.requestFocus();

		CheckBox monthViewBox = (CheckBox)findViewById(R.id.viewsaraar);

		settings = new AppPreferences(getApplicationContext());
		prefs = getSharedPreferences("eloginPrefs", MODE_PRIVATE);

		Button gobackBtn = (Button)findViewById(R.id.mainmenubackbutton);
		Button closeBtn = (Button)findViewById(R.id.mainmenuclosebutton);
		Button printBtn = (Button)findViewById(R.id.btnSearch);

		try {
			// getDefaultAdapter returns null on a device without Bluetooth, and the resulting
			// NullPointerException is caught. A disabled adapter triggers the enable prompt, whose
			// result arrives as request 2.
			BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
			if (!bta.isEnabled()) {
				Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBTIntent, 2);
			}

			Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
			if (pairedDevices.size() > 0) {
				// With no saved address, every paired device is assigned in turn, so the last one
				// iterated is kept. With a saved address, only the matching device is taken and
				// the loop stops.
				for (BluetoothDevice device : pairedDevices) {
					if(settings.getPrinterEmacAddress().equals(""))
						printerDevice = device;
					else{
						if(settings.getPrinterEmacAddress().equals(device.getAddress())){
							printerDevice = device;
							break;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// connectionHandler is a field initialiser, so it already exists when passed here and
		// receives the printer's state messages.
		printer = new BluetoothPrinter(this, this.connectionHandler);

		if(!printer.isAvailable()) {
			Toast.makeText(this, " Та принтер болон bluetooth шалгана уу !", Toast.LENGTH_LONG).show();
		}

		// The device is looked up again by address through BluetoothPrinter before connecting.
		if (printer.isBluetoothEnabled() && printerDevice != null) {
			String address = printerDevice.getAddress();
			printerDevice = printer.getDeviceByAddress(address);
			printer.connect(printerDevice);
		} else {
			Toast.makeText(this, " Та принтер болон bluetooth шалгана уу !", Toast.LENGTH_LONG).show();
		}

		printBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(SystemClock.elapsedRealtime() - lastClickTime < 1000)
					return;
				lastClickTime = SystemClock.elapsedRealtime();

				Intent serverIntent = new Intent(SalesViewActivity.this, DeviceListActivity.class);
				// Opens the device list. The chosen device comes back through onActivityResult
				// with request code 1.
				startActivityForResult(serverIntent, 1);

			}
		});

		gobackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(SystemClock.elapsedRealtime() - lastClickTime < 1000)
					return;
				// Stops the printer before returning to MainActivity, as onBackPressed does.
				if (printer != null)
					printer.stop();
				printer=null;
				lastClickTime = SystemClock.elapsedRealtime();
				Intent refresh = new Intent(SalesViewActivity.this, MainActivity.class);
				refresh.addCategory(Intent.CATEGORY_HOME);
				startActivity(refresh);
				finish();
			}
		});

		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(SystemClock.elapsedRealtime() - lastClickTime < 1000)
					return;
				if (printer != null)
					printer.stop();
				printer=null;
				Intent refresh = new Intent(SalesViewActivity.this, MainActivity.class);
				refresh.addCategory(Intent.CATEGORY_HOME);
				startActivity(refresh);
				lastClickTime = SystemClock.elapsedRealtime();
				finish();
			}
		});

		// Checking the box switches to month view at once, but the list reloads only after a date
		// is picked. Unchecking it returns to today's day view and reloads right away.
		monthViewBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;

				if (checkBox.isChecked()) {
					viewType = 2;
					showDatePicker();
				} else {
					viewType = 1;

					Date today = new Date();
					filterText = new SimpleDateFormat("yyyy-MM-dd").format(today);
					dateFilter = filterText;
					searchField.setText(filterText);

					loadSales();
				}
			}
		});

		this.searchField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// filterText always holds the field's text lowercased, including text set by code.
				filterText = s.toString().toLowerCase(Locale.getDefault());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		});

		this.searchField.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				if(view == searchField){
					showDatePicker();
				}
			}
		});

		// The first load uses the viewtype and viewdate from the intent.
		loadSales();
	}

	/**
	 * No menu is inflated. Returning true only lets the menu be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The printer connection is stopped and dropped when the activity is destroyed.
		if (printer != null)
			printer.stop();
		printer=null;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Receives BluetoothPrinter messages on the thread that created the activity. For
	 * MESSAGE_STATE_CHANGE, arg1 carries the new connection state.
	 */
	private final Handler connectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String message;
			switch (msg.what) {
				case BluetoothPrinter.MESSAGE_STATE_CHANGE:
					int state = msg.arg1;

					// STATE_CONNECTED marks the printer as connected, states 0 and 1 (idle or
					// listening) as not connected. STATE_CONNECTING only shows progress.
					switch (state) {
						case 0:
						case 1:
							printerConnected = false;
							break;
						case BluetoothPrinter.STATE_CONNECTING:
							message = "Принтер холбогдож байна...";
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							break;
						case BluetoothPrinter.STATE_CONNECTED:
							printerConnected=true;
							message = "Принтер холбогдсон байна.";
							Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
							break;
					}
					break;
				// A lost or failed connection clears the connected flag. Only a failed one shows a toast.
				case BluetoothPrinter.MESSAGE_CONNECTION_LOST:
					printerConnected = false;
					break;
				case BluetoothPrinter.MESSAGE_UNABLE_CONNECT:
					printerConnected = false;
					message = "Принтертэй холболт үүсэж чадсангүй. Та принтер болон bluetooth шалгана уу!";
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

}
