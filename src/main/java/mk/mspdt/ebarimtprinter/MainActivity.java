/*
 * Runs a single sales screen that turns an entered amount into a registered receipt and prints it
 * on a Bluetooth receipt printer. Typing into the amount field feeds parseAmount and updateTotals,
 * which fill the activity's sale fields and tax labels. Pressing save runs saveData, whose
 * SendReceiptTask posts the sale to the server; a usable reply leads to saveToDatabase, then
 * printReceipt, then resetForm. The sale fields, printerOn and startDate are shared mutable state
 * across these steps, so each step relies on the previous one having set them. onCreate also
 * schedules a 30-second repeating alarm, checks the login session and picks a paired printer;
 * onResume and logout undo the login state.
 */
package mk.mspdt.ebarimtprinter;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bluetooth.BluetoothPrinter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import app.sales.ui.AmountTextWatcher;
import app.sales.ui.AppPreferences;
import app.sales.ui.CipherHelper;
import app.sales.ui.DatabaseHelper;
import app.sales.ui.NetworkChecker;
import app.sales.ui.PrinterDataEncoder;
import app.sales.ui.QrBitmapEncoder;

/**
 * Every sale field below lives on the activity instance and is read by the UI callbacks, both
 * network tasks and the print path, all of which run their field access on the main thread;
 * resetForm is the one place that returns them to their starting values.
 */
public class MainActivity extends Activity {
	
	/**
	 * Static, so the two-second double-back window in onBackPressed is measured across instances
	 * of this activity within one process.
	 */
	private static long lastBackPressTime = 0;
	private RadioGroup rgroup;	
	RadioButton rbtn1,rbtn2;
	RelativeLayout Layoutbiltype2;
	
	Button btnSearch, ttdButtonCheck,savebtncust;
	CheckBox cititax;
	EditText ttdnumber,amount;
	TextView dun,noat,noatgui,companyname;
	private ProgressDialog pDialog;
	String companyName = "";
	String checkTtd;
	
	Date startDate;
	JSONObject jsonObject;
	
	SharedPreferences loginPrefs;
	/**
	 * Source of the login state, the VAT and city-tax switches and the saved printer; it is
	 * created in onCreate, so listeners that read it only work after onCreate has run.
	 */
	private AppPreferences session;
	
	CipherHelper encode = new CipherHelper();
	String employeeCode="";
	String responceMsgCode="";
	/**
	 * One timestamp shared by the debounce checks of the main menu, merchant check, device search
	 * and save buttons, so a click on any of them blocks the others for one second.
	 */
	private long mLastClickTime = 0;
	int TimeOut =5000;
	
	/**
	 * Runtime permissions requested in onCreate only on Android 12 (API S) and later, where
	 * Bluetooth scanning and connecting need them.
	 */
	public static final String[] bluetoothPermissions = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
    };
	/**
	 * Set to the current activity in onCreate so other classes can reach it statically.
	 */
	public static Activity instance; 
	
	/**
	 * docDate is today's yyyy-MM-dd string set in saveData; it keys the bill-number query, goes
	 * into the token and is stored with the row. docNum is built once per save.
	 */
	String docNum,docDate;
	/**
	 * Today's highest stored bill number plus one, computed in saveData; printed zero-padded to at
	 * least four digits.
	 */
	int billNumber=0;	
	/**
	 * dtdNumber, qrCode and lotteryNumber are filled from the server reply in SendReceiptTask and
	 * printed and stored afterwards.
	 */
	String dtdNumber = "";
	String qrCode = "";
	String lotteryNumber = "";
	/**
	 * "1" when the final-consumer radio button is chosen, "3" otherwise; "3" makes save require a
	 * buyer registration number and prints the buyer block.
	 */
	String billType = "1";
	/**
	 * totalAmt is the entered gross amount; updateTotals derives cashAmt, vatAmount and cityTax
	 * from it.
	 */
	double totalAmt = 0;
	double cashAmt = 0;
	double vatAmount = 0;	
	double cityTax = 0;
	String spareR ="",spareS ="",spareT ="",spareU ="",spareV ="",spareW ="",spareX ="",spareY ="",spareZ ="";
	String spareA0 ="",spareB0 ="";
	String buyerName = "";
	String buyerRegNo = "";
	
	/**
	 * Printer
	 */
	
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * Request codes told apart in onActivityResult: the device picker uses REQUEST_CONNECT_DEVICE
	 * and the enable-Bluetooth prompt uses this one.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	BluetoothPrinter printer = null;
	BluetoothDevice con_dev =null;
	BluetoothSocket bluetoothSocket=null;
	/**
	 * Written by printerHandler and onActivityResult; saveData only warns when it is false, while
	 * printReceipt skips printing entirely.
	 */
	boolean printerOn = false;
	
	/**
	 * 
	 * ---------AlarmManager------------------------
	 * 
	 */
	private void cancelAlarm() 
	{
	      
		// The intent must equal the one in scheduleAlarm (same receiver class, same action,
		// request code 0) so that getBroadcast returns the same PendingIntent and
		// AlarmManager.cancel finds the alarm; pending.cancel then also retires the token itself.
		Intent intent = new Intent(MainActivity.this, CheckLAlarmReceiver.class);		
		intent.setAction("ACTION_ALARM_RECEIVER_EBARIMPRINTER");
		
		PendingIntent pending = PendingIntent.getBroadcast(MainActivity.this, 0, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarm = (AlarmManager)this.getSystemService(ALARM_SERVICE);
		alarm.cancel(pending);
		pending.cancel();
	}
	
	
	/**
	 * Fires the receiver at once and then every 30000 ms on the elapsed-realtime clock, waking the
	 * device. Because the PendingIntent matches the existing one, calling this again replaces the
	 * earlier alarm rather than adding a second. FLAG_IMMUTABLE is required for PendingIntents on
	 * Android 12 and later.
	 */
	private void scheduleAlarm()
	{
	    // Construct an intent that will execute the AlarmReceiver
	    AlarmManager alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
	    
	    Intent intent = new Intent(this, CheckLAlarmReceiver.class);
	    
	    intent.setAction("ACTION_ALARM_RECEIVER_EBARIMPRINTER");
	    
	    // Create a PendingIntent to be triggered when the alarm goes off
	    final PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, intent,
	        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	    // Setup periodic alarm every 30 seconds from this point onwards
	    long firstMillis = SystemClock.elapsedRealtime();	    
		alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstMillis,
	        30000, pIntent);	
	}
	

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * building the activity, the main thread, and may touch views and Toasts. BluetoothPrinter
	 * posts its connection events here; the only state it keeps is printerOn.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler printerHandler = new Handler() {
	        @Override	     
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case BluetoothPrinter.MESSAGE_STATE_CHANGE:
	                	// connection state is passed in arg1
	                	switch (msg.arg1) {
	                		// Connection states 0 and 1 both mean the printer cannot be written
	                		// to, so the flag is cleared without a message.
	                		case 0:
	                		case 1:
	                			printerOn = false;
	                			break;
	                		case BluetoothPrinter.STATE_CONNECTING:
	                			Toast.makeText(getApplicationContext(), "Принтер холбогдож байна...", Toast.LENGTH_SHORT).show();
	                			break;
	                		// The only place outside onActivityResult and the enable-Bluetooth
	                		// result that sets printerOn to true.
	                		case BluetoothPrinter.STATE_CONNECTED:
	                			printerOn = true;
	                			Toast.makeText(getApplicationContext(), "Принтер холбогдсон байна.", Toast.LENGTH_SHORT).show();
	                			break;
	                	}
	                    break;
	                // Losing the link or failing to connect both clear printerOn, so the next save
	                // warns and printReceipt shows its error instead of writing.
	                case BluetoothPrinter.MESSAGE_CONNECTION_LOST:
	                	printerOn = false;
	                    break;
	                case BluetoothPrinter.MESSAGE_UNABLE_CONNECT:
	                	printerOn = false;
	                	Toast.makeText(getApplicationContext(), "Принтертэй холболт үүсэж чадсангүй. Та принтер болон bluetooth шалгана уу!", Toast.LENGTH_SHORT).show();
	                	break;
	            }
	        }
	};	
	
	/**
	 * Handles the two activities started for a result: the device picker, which returns a chosen
	 * printer address, and the system prompt to turn Bluetooth on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    	
    	switch (requestCode) {
    		case REQUEST_CONNECT_DEVICE:
    			// When DeviceListActivity returns with a device to connect
    			if (resultCode == Activity.RESULT_OK) {
    				// Get the device MAC address
    				String address = data.getExtras()
    						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
    				// Get the BLuetoothDevice object
    				con_dev = printer.getDeviceByAddress(address);
    				// Attempt to connect to the device
    				
    				session.setPrinter(con_dev.getName(),con_dev.getAddress());
    				
    				// The device's name and address were just saved to the session, so onCreate
    				// will select this printer among paired devices on the next start. printerOn
    				// is set right after connect is requested, before the handler reports a state.
    				printer.connect(con_dev);	
    				printerOn = true;
    			}
    			break;
    		// Refusing to enable Bluetooth closes this screen.
    		case REQUEST_ENABLE_BT:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					Toast.makeText(this, "Bluetooth open successful", Toast.LENGTH_LONG).show();					
					printerOn	= true;
				} else {
					// User did not enable Bluetooth or an error occurred
					finish();
				}
				break;
    	}
    }	
	
	/**
	*
	*---------------Merchant Check-------------------
	*/
	public void checkMerchant(){
		// Shows a non-cancelable progress dialog that only MerchantInfoTask.onPostExecute
		// dismisses, then looks up checkTtd on the merchant information service. The caller must
		// have set checkTtd first.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.text_tdd_check));		
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();		
		
		// checkTtd is appended as typed, after the click handler has only removed whitespace and
		// upper-cased it.
		String myUrl = "http://info.ebarimt.mn/rest/merchant/info?regno=" + checkTtd ;
		new MerchantInfoTask().execute(myUrl);
	}	
	
	
	/**
	 * Converts a bitmap to a raster print command: each pixel becomes one bit, 1 for dark and 0
	 * for light, each row is padded with 0 bits to a whole number of bytes, and the rows follow a
	 * header holding width in bytes and height in rows. Returns null when either dimension does
	 * not fit in one byte. Example: a 225 by 225 bitmap gives 28 full bytes plus 1 leftover pixel,
	 * so 7 pad bits make 232 bits, or 29 bytes per row; the header then ends in "1d00" and "e100".
	 */
	public static byte[] bitmapToBytes(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        String strHex = "";
        List<String> hList = new ArrayList<String>();
        // wb counts whole bytes per row and wr the leftover pixels that need padding.
        int wb = w / 8;
        int wr = w % 8;
        String strWR = "";
        // Built once and appended to every row, so each row string's length is a multiple of 8
        // before conversion to hex.
        if (wr > 0) {
            for (int i = 0; i < 8 - wr; i++) {
                strWR += "0";
            }
        }

        for (int i = 0; i < h; i++) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < w; j++) {
                int color = bitmap.getPixel(j, i);
                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;
                // A pixel counts as white only when all three channels exceed 160; anything
                // darker, including mid greys and colours, is printed. Alpha is ignored.
                if (r > 160 && g > 160 && b > 160)
                    sb.append("0");
                else
                    sb.append("1");
            }
            if (wr > 0) {
                sb.append(strWR);
            }
            hList.add(sb.toString());
        }
        // Each row's binary string is turned into hex by the helper; the header is assembled
        // separately and prepended below.
        List<String> bmpHexList = PrinterDataEncoder.binaryListToHexList(hList);
        // Rounds the byte count up when padding was added.
        wb = wr == 0 ? wb : wb + 1;
        strHex += Integer.toHexString(wb);
        // A single byte holds at most ff, so rows wider than 255 bytes (2040 pixels) are rejected;
        // one hex digit is left-padded to two.
        if (strHex.length() > 2) {
            Log.e("decodeBitmap error", " width is too large");
            return null;
        } else if (strHex.length() == 1) {
            strHex = "0" + strHex;
        }
        // The appended "00" is the high byte, so the header stores width and height as low byte
        // then high byte, and only the low byte is ever non-zero.
        strHex += "00";
        String xStrHex = Integer.toHexString(h);
        if (xStrHex.length() > 2) {
            Log.e("decodeBitmap error", "height is too large");
            return null;
        } else if (xStrHex.length() == 1) {
            xStrHex = "0" + xStrHex;
        }
        xStrHex += "00";
        // GS v 0 raster image header followed by the image rows
        List<String> bitmapHeader = new ArrayList<>();
        // Header string plus every row's hex go to hexListToBytes in one list so the result is a
        // single contiguous command.
        bitmapHeader.add("1D763000" + strHex + xStrHex);
        bitmapHeader.addAll(bmpHexList);
        return PrinterDataEncoder.hexListToBytes(bitmapHeader);
	}

	
	/**
	 * Rounds half up to the given number of decimals by scaling, rounding to a long and scaling
	 * back. Example: roundTo(9.0909, 2) gives 909.09 after scaling, 909 after rounding, then 9.09.
	 * A negative count throws.
	 */
	public static double roundTo(double value, int round) {
        if (round < 0)
            throw new IllegalArgumentException();

        // Math.pow returns a double; the cast to long is exact for the small counts used here (2).
        long factor = (long) Math.pow(10, round);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }
	
	// Maps each character to the printer's code page byte
	private byte[] encodeToPrinterBytes(String text) {
        // Converts text to printer bytes one character at a time through the fixed table below. A
        // character with no entry produces no byte, so the output can be shorter than the input.
        // The buffer has 25 more slots than characters, and slots never written stay 0x00 and are
        // returned with the array.
        byte[] buffer = new byte[text.length() + 25];	
        int iii = 0;
       
        // Splitting on the empty pattern yields one piece per char; each piece matches at most one
        // branch below, so at most one byte is written per piece.
        String[] splitRecipt = text.split("");
        for (int i = 0; i < splitRecipt.length; i++) {
            String str = splitRecipt[i];
            // Line breaks in the built receipt text become the printer's line feed byte.
            if (str.equals("\n")) {
                buffer[iii] = (byte) 0x0A;
                iii += 1;
            }
        	/**
        	 * Тэмдэгт
        	 */
            if (str.equals("")) {
                // An empty piece, if the split yields one, is written as a zero byte.
                buffer[iii] = (byte) 0x00;   //   empty
                iii += 1;            	
            }
            if (str.equals(",")) {
                buffer[iii] = (byte) 0x2C;   //   ,
                iii += 1;            	
            }
            if (str.equals(" ")) {
                buffer[iii] = (byte) 0x7F;   //  space
                iii += 1;
            }            
            if (str.equals("\"")) {
                buffer[iii] = (byte) 0x22;   //  "
                iii += 1;
            }
            if (str.equals(".")) {
                buffer[iii] = (byte) 0x2E;   //  .
                iii += 1;
            }
            if (str.equals("\\")) {
                buffer[iii] = (byte) 0x5C;   //  backslash
                iii += 1;
            }
            if (str.equals("(")) {
                buffer[iii] = (byte) 0x28;   //  (
                iii += 1;
            }
            if (str.equals(")")) {
                buffer[iii] = (byte) 0x29;   //  )
                iii += 1;
            }
            if (str.equals(":")) {
                buffer[iii] = (byte) 0x3A;   //  :
                iii += 1;
            }
            if (str.equals(";")) {
                buffer[iii] = (byte) 0x3B;   //  ;
                iii += 1;
            }
            if (str.equals("-")) {
                buffer[iii] = (byte) 0x2D;   //  -
                iii += 1;
            }
            if (str.equals("&")) {
                buffer[iii] = (byte) 0x26;   //  &
                iii += 1;
            }
            if (str.equals("$")) {
                buffer[iii] = (byte) 0x24;   //  $
                iii += 1;
            }
            if (str.equals("!")) {
                buffer[iii] = (byte) 0x21;   //  !
                iii += 1;
            }
            if (str.equals("#")) {
                buffer[iii] = (byte) 0x23;   //  #
                iii += 1;
            }
            if (str.equals("%")) {
                buffer[iii] = (byte) 0x25;   //  %
                iii += 1;
            }
            if (str.equals("'")) {
                buffer[iii] = (byte) 0x27;   //  '
                iii += 1;
            }
            if (str.equals("*")) {
                buffer[iii] = (byte) 0x2A;   //  *
                iii += 1;
            }
            if (str.equals("+")) {
                buffer[iii] = (byte) 0x2B;   //  +
                iii += 1;
            }
            if (str.equals("/")) {
                buffer[iii] = (byte) 0x2F;   //  /
                iii += 1;
            }
            if (str.equals("\u2116")) {
                buffer[iii] = (byte) 0xFC;   // №
                iii += 1;
            }
          /**
           * Тоо
           */
            if (str.equals("0")) {
                buffer[iii] = (byte) 0x30;   //   0
                iii += 1;
            }
            if (str.equals("1")) {
                buffer[iii] = (byte) 0x31;   //   1
                iii += 1;
            }
            if (str.equals("2")) {
                buffer[iii] = (byte) 0x32;   //   2
                iii += 1;
            }
            if (str.equals("3")) {
                buffer[iii] = (byte) 0x33;   //   3
                iii += 1;
            }
            if (str.equals("4")) {
                buffer[iii] = (byte) 0x34;   //   4
                iii += 1;
            }
            if (str.equals("5")) {
                buffer[iii] = (byte) 0x35;   //   5
                iii += 1;
            }
            if (str.equals("6")) {
                buffer[iii] = (byte) 0x36;   //   6
                iii += 1;
            }
            if (str.equals("7")) {
                buffer[iii] = (byte) 0x37;   //   7
                iii += 1;
            }
            if (str.equals("8")) {
                buffer[iii] = (byte) 0x38;   //   8
                iii += 1;
            }
            if (str.equals("9")) {
                buffer[iii] = (byte) 0x39;   //   9
                iii += 1;
            }
            if (str.equals("=")) {
                buffer[iii] = (byte) 0x3D;   //   =
                iii += 1;
            }
            if (str.equals("?")) {
                buffer[iii] = (byte) 0x3F;   //   ?
                iii += 1;
            }
            if (str.equals("_")) {
                buffer[iii] = (byte) 0x5F;   //   _
                iii += 1;
            }
            if (str.equals("@")) {
                buffer[iii] = (byte) 0x40;   // @
                iii += 1;
            }
            /**
             * Англи үсэг том
             */
            if (str.equals("A")) {
                buffer[iii] = (byte) 0x41;   //   A
                iii += 1;
            }
            if (str.equals("B")) {
                buffer[iii] = (byte) 0x42;   //   B
                iii += 1;
            }
            if (str.equals("C")) {
                buffer[iii] = (byte) 0x43;   //   C
                iii += 1;
            }
            if (str.equals("D")) {
                buffer[iii] = (byte) 0x44;   //   D
                iii += 1;
            }
            if (str.equals("E")) {
                buffer[iii] = (byte) 0x45;   //   E
                iii += 1;
            }
            if (str.equals("F")) {
                buffer[iii] = (byte) 0x46;   //   F
                iii += 1;
            }
            if (str.equals("G")) {
                buffer[iii] = (byte) 0x47;   //   G
                iii += 1;
            }
            if (str.equals("H")) {
                buffer[iii] = (byte) 0x48;   //   H
                iii += 1;
            }
            if (str.equals("I")) {
                buffer[iii] = (byte) 0x49;   //   I
                iii += 1;
            }
            if (str.equals("J")) {
                buffer[iii] = (byte) 0x4A;   //   J
                iii += 1;
            }
            if (str.equals("K")) {
                buffer[iii] = (byte) 0x4B;   //   K
                iii += 1;
            }
            if (str.equals("L")) {
                buffer[iii] = (byte) 0x4C;   //   L
                iii += 1;
            }
            if (str.equals("M")) {
                buffer[iii] = (byte) 0x4D;   //   M
                iii += 1;
            }
            if (str.equals("N")) {
                buffer[iii] = (byte) 0x4E;   //   N
                iii += 1;
            }
            if (str.equals("O")) {
                buffer[iii] = (byte) 0x4F;   //   O
                iii += 1;
            }
            if (str.equals("P")) {
                buffer[iii] = (byte) 0x50;   //   P
                iii += 1;
            }
            if (str.equals("Q")) {
                buffer[iii] = (byte) 0x51;   //   Q
                iii += 1;
            }
            if (str.equals("R")) {
                buffer[iii] = (byte) 0x52;   //   R
                iii += 1;
            }
            if (str.equals("S")) {
                buffer[iii] = (byte) 0x53;   //   S
                iii += 1;
            }
            if (str.equals("T")) {
                buffer[iii] = (byte) 0x54;   //   T
                iii += 1;
            }
            if (str.equals("U")) {
                buffer[iii] = (byte) 0x55;   //   U
                iii += 1;
            }
            if (str.equals("V")) {
                buffer[iii] = (byte) 0x56;   //   V
                iii += 1;
            }
            if (str.equals("W")) {
                buffer[iii] = (byte) 0x57;   //   W
                iii += 1;
            }
            if (str.equals("X")) {
                buffer[iii] = (byte) 0x58;   //   X
                iii += 1;
            }
            if (str.equals("Y")) {
                buffer[iii] = (byte) 0x59;   //   Y
                iii += 1;
            }
            if (str.equals("Z")) {
                buffer[iii] = (byte) 0x5A;   //   Z
                iii += 1;
            }
            /**
             * Англи үсэг жижиг
             */
            if (str.equals("[")) {
                buffer[iii] = (byte) 0x5B;   //   [
                iii += 1;
            }
            if (str.equals("]")) {
                buffer[iii] = (byte) 0x5D;   // ]
                iii += 1;
            }
            if (str.equals("^")) {
                buffer[iii] = (byte) 0x5E;   // ^
                iii += 1;
            }
            if (str.equals("`")) {
                buffer[iii] = (byte) 0x60;   //   `
                iii += 1;
            }
            if (str.equals("a")) {
                buffer[iii] = (byte) 0x61;   // a
                iii += 1;
            }
            if (str.equals("b")) {
                buffer[iii] = (byte) 0x62;   // b
                iii += 1;
            }
            if (str.equals("c")) {
                buffer[iii] = (byte) 0x63;   // c
                iii += 1;
            }
            if (str.equals("d")) {
                buffer[iii] = (byte) 0x64;   // d
                iii += 1;
            }
            if (str.equals("e")) {
                buffer[iii] = (byte) 0x65;   // e
                iii += 1;
            }
            if (str.equals("f")) {
                buffer[iii] = (byte) 0x66;   // f
                iii += 1;
            }
            if (str.equals("g")) {
                buffer[iii] = (byte) 0x67;   // g
                iii += 1;
            }
            if (str.equals("h")) {
                buffer[iii] = (byte) 0x68;   // h
                iii += 1;
            }
            if (str.equals("i")) {
                buffer[iii] = (byte) 0x69;   // i
                iii += 1;
            }
            if (str.equals("j")) {
                buffer[iii] = (byte) 0x6A;   // j
                iii += 1;
            }
            if (str.equals("k")) {
                buffer[iii] = (byte) 0x6B;   // k
                iii += 1;
            }
            if (str.equals("l")) {
                buffer[iii] = (byte) 0x6C;   // l
                iii += 1;
            }
            if (str.equals("m")) {
                buffer[iii] = (byte) 0x6D;   // m
                iii += 1;
            }
            if (str.equals("n")) {
                buffer[iii] = (byte) 0x6E;   // n
                iii += 1;
            }
            if (str.equals("o")) {
                buffer[iii] = (byte) 0x6F;   // o
                iii += 1;
            }
            if (str.equals("p")) {
                buffer[iii] = (byte) 0x70;   // p
                iii += 1;
            }
            if (str.equals("q")) {
                buffer[iii] = (byte) 0x71;   // q
                iii += 1;
            }
            if (str.equals("r")) {
                buffer[iii] = (byte) 0x72;   // r
                iii += 1;
            }
            if (str.equals("s")) {
                buffer[iii] = (byte) 0x73;   // s
                iii += 1;
            }
            if (str.equals("t")) {
                buffer[iii] = (byte) 0x74;   // t
                iii += 1;
            }
            if (str.equals("u")) {
                buffer[iii] = (byte) 0x75;   // u
                iii += 1;
            }
            if (str.equals("v")) {
                buffer[iii] = (byte) 0x76;   // v
                iii += 1;
            }
            if (str.equals("w")) {
                buffer[iii] = (byte) 0x77;   // w
                iii += 1;
            }
            if (str.equals("x")) {
                buffer[iii] = (byte) 0x78;   // x
                iii += 1;
            }
            if (str.equals("y")) {
                buffer[iii] = (byte) 0x79;   // y
                iii += 1;
            }
            if (str.equals("z")) {
                buffer[iii] = (byte) 0x7A;   // z
                iii += 1;
            }
            /**
             * Тэмдэгтүүд дунд хэсэг
             */
            if (str.equals("{")) {
                buffer[iii] = (byte) 0x7B;   // {
                iii += 1;
            }
            if (str.equals("|")) {
                buffer[iii] = (byte) 0x7C;   // |
                iii += 1;
            }
            if (str.equals("}")) {
                buffer[iii] = (byte) 0x7D;   //  }
                iii += 1;
            }
            if (str.equals("~")) {
                buffer[iii] = (byte) 0x7E;   //  ~
                iii += 1;
            }
            /**
             * Монгол үсэг жижиг
             */
            if (str.equals("\u0430")) {
                buffer[iii] = (byte) 0xA0;   // а
                iii += 1;
            }
            if (str.equals("\u0431")) {
                buffer[iii] = (byte) 0xA1;   //  б
                iii += 1;
            }
            if (str.equals("\u0432")) {
                buffer[iii] = (byte) 0xA2;   //   в
                iii += 1;
            }
            if (str.equals("\u0433")) {
                buffer[iii] = (byte) 0xA3;   //  г
                iii += 1;
            }
            if (str.equals("\u0434")) {
                buffer[iii] = (byte) 0xA4;   //   д
                iii += 1;
            }
            if (str.equals("\u0435")) {
                buffer[iii] = (byte) 0xA5;   //   е
                iii += 1;
            }
            if (str.equals("\u0436")) {
                buffer[iii] = (byte) 0xA6;   //   ж
                iii += 1;
            }
            if (str.equals("\u0437")) {
                buffer[iii] = (byte) 0xA7;   //   з
                iii += 1;
            }
            if (str.equals("\u0438")) {
                buffer[iii] = (byte) 0xA8;   //   и
                iii += 1;
            }
            if (str.equals("\u0439")) {
                buffer[iii] = (byte) 0xA9;   //  й
                iii += 1;
            }
            if (str.equals("\u043a")) {
                buffer[iii] = (byte) 0xAA;   //   к
                iii += 1;
            }
            if (str.equals("\u043b")) {
                buffer[iii] = (byte) 0xAB;   //   л
                iii += 1;
            }
            if (str.equals("\u043c")) {
                buffer[iii] = (byte) 0xAC;   //  м
                iii += 1;
            }
            if (str.equals("\u043d")) {
                buffer[iii] = (byte) 0xAD;   //   н
                iii += 1;
            }
            if (str.equals("\u043e")) {
                buffer[iii] = (byte) 0xAE;   //  о
                iii += 1;
            }
            if (str.equals("\u043f")) {
                buffer[iii] = (byte) 0xAF;   //   п
                iii += 1;
            }
            if (str.equals("\u0440")) {
                buffer[iii] = (byte) 0xE0;   //   р
                iii += 1;
            }
            if (str.equals("\u0441")) {
                buffer[iii] = (byte) 0xE1;   //   с
                iii += 1;
            }
            if (str.equals("\u0442")) {
                buffer[iii] = (byte) 0xE2;   //   т
                iii += 1;
            }
            if (str.equals("\u0443")) {
                buffer[iii] = (byte) 0xE3;   //   у
                iii += 1;
            }
            if (str.equals("\u0444")) {
                buffer[iii] = (byte) 0xE4;   //   ф
                iii += 1;
            }
            if (str.equals("\u0445")) {
                buffer[iii] = (byte) 0xE5;   //   х
                iii += 1;
            }
            if (str.equals("\u0446")) {
                buffer[iii] = (byte) 0xE6;   //  ц
                iii += 1;
            }
            if (str.equals("\u0447")) {
                buffer[iii] = (byte) 0xE7;   //   ч
                iii += 1;
            }
            if (str.equals("\u0448")) {
                buffer[iii] = (byte) 0xE8;   //  ш
                iii += 1;
            }
            if (str.equals("\u0449")) {
                buffer[iii] = (byte) 0xE9;   //  щ
                iii += 1;
            }
            if (str.equals("\u044a")) {
                buffer[iii] = (byte) 0xEA;   //  ъ
                iii += 1;
            }
            if (str.equals("\u044b")) {
                buffer[iii] = (byte) 0xEB;   //  ы
                iii += 1;
            }
            if (str.equals("\u044c")) {
                buffer[iii] = (byte) 0xEC;   //  ь
                iii += 1;
            }
            if (str.equals("\u044d")) {
                buffer[iii] = (byte) 0xED;   //   э
                iii += 1;
            }
            if (str.equals("\u044e")) {
                buffer[iii] = (byte) 0xEE;   //   ю
                iii += 1;
            }
            if (str.equals("\u044f")) {
                buffer[iii] = (byte) 0xEF;   //  я
                iii += 1;
            }
            /**
             * Нэмэлт үсэг жижиг
             **/
            if (str.equals("\u0451")) {
                buffer[iii] = (byte) 0xF1;   //  ё
                iii += 1;
            }
            if (str.equals("\u04e9")) {
                buffer[iii] = (byte) 0xF3;   //   ө
                iii += 1;
            }
            
            if (str.equals("\u04af")) {
                buffer[iii] = (byte) 0xF5;   //  ү
                iii += 1;
            }
            /**
             * Монгол үсэг том
             */
            if (str.equals("\u0410")) {
                buffer[iii] = (byte) 0x80;   //   А
                iii += 1;
            }
            if (str.equals("\u0411")) {
                buffer[iii] = (byte) 0x81;   //   Б
                iii += 1;
            }
            if (str.equals("\u0412")) {
                buffer[iii] = (byte) 0x82;   //    В
                iii += 1;
            }
            if (str.equals("\u0413")) {
                buffer[iii] = (byte) 0x83;   //   Г
                iii += 1;
            }
            if (str.equals("\u0414")) {
                buffer[iii] = (byte) 0x84;   //    Д
                iii += 1;
            }
            if (str.equals("\u0415")) {
                buffer[iii] = (byte) 0x85;   //   Е
                iii += 1;
            }
            if (str.equals("\u0416")) {
                buffer[iii] = (byte) 0x86;   //   Ж
                iii += 1;
            }
            if (str.equals("\u0417")) {
                buffer[iii] = (byte) 0x87;   //   З
                iii += 1;
            }
            if (str.equals("\u0418")) {
                buffer[iii] = (byte) 0x88;   //   И
                iii += 1;
            }
            if (str.equals("\u0419")) {
                buffer[iii] = (byte) 0x89;   //  Й
                iii += 1;
            }
            if (str.equals("\u041a")) {
                buffer[iii] = (byte) 0x8A;   //   К
                iii += 1;
            }
            if (str.equals("\u041b")) {
                buffer[iii] = (byte) 0x8B;   //   Л
                iii += 1;
            }
            if (str.equals("\u041c")) {
                buffer[iii] = (byte) 0x8C;  //  М
                iii += 1;
            }
            if (str.equals("\u041d")) {
                buffer[iii] = (byte) 0x8D;   //   Н
                iii += 1;
            }
            if (str.equals("\u041e")) {
                buffer[iii] = (byte) 0x8E;  //  О
                iii += 1;
            }
            if (str.equals("\u041f")) {
                buffer[iii] = (byte) 0x8F;   //   П
                iii += 1;
            }
            if (str.equals("\u0420")) {
                buffer[iii] = (byte) 0x90;   //   Р
                iii += 1;
            }
            if (str.equals("\u0421")) {
                buffer[iii] = (byte) 0x91;   //   С
                iii += 1;
            }
            if (str.equals("\u0422")) {
                buffer[iii] = (byte) 0x92;   //   Т
                iii += 1;
            }
            if (str.equals("\u0423")) {
                buffer[iii] = (byte) 0x93;   //   У
                iii += 1;
            }
            if (str.equals("\u0424")) {
                buffer[iii] = (byte) 0x94;   //   Ф
                iii += 1;
            }
            if (str.equals("\u0425")) {
                buffer[iii] = (byte) 0x95;   //   Х
                iii += 1;
            }
            if (str.equals("\u0426")) {
                buffer[iii] = (byte) 0x96;   //  Ц
                iii += 1;
            }
            if (str.equals("\u0427")) {
                buffer[iii] = (byte) 0x97;   //   Ч
                iii += 1;
            }
            if (str.equals("\u0428")) {
                buffer[iii] = (byte) 0x98;   //  Ш
                iii += 1;
            }
            if (str.equals("\u0429")) {
                buffer[iii] = (byte) 0x99;   //  Щ
                iii += 1;
            }
            if (str.equals("\u042a")) {
                buffer[iii] = (byte) 0x9A;   //  Ъ
                iii += 1;
            }
            if (str.equals("\u042b")) {
                buffer[iii] = (byte) 0x9B;   //  Ы
                iii += 1;
            }
            if (str.equals("\u042c")) {
                buffer[iii] = (byte) 0x9C;   //  Ь
                iii += 1;
            }
            if (str.equals("\u042d")) {
                buffer[iii] = (byte) 0x9D;   //   Э
                iii += 1;
            }
            if (str.equals("\u042e")) {
                buffer[iii] = (byte) 0x9E;  //   Ю
                iii += 1;
            }
            if (str.equals("\u042f")) {
                buffer[iii] = (byte) 0x9F;   //  Я
                iii += 1;
            }
            if (str.equals("\u04e8")) {
                buffer[iii] = (byte) 0xF2;   //  Ө
                iii += 1;
            }
            if (str.equals("\u04ae")) {
                buffer[iii] = (byte) 0xF4;   //  Ү
                iii += 1;
            }
            if (str.equals("\u0401")) {
                buffer[iii] = (byte) 0xF0;   // Ё
                iii += 1;
            }            
            
        }    
        // The full buffer is returned, not a copy trimmed to iii bytes.
        return  buffer;
    }
	
	CheckBox nohtPlaceholderUnused;
	
	TextView usageStatus;
	
	ImageView mainMenu;
	
	/**
	 * Recomputes the tax breakdown from totalAmt and writes it to the labels. With VAT enabled the
	 * VAT is total times 10 over 110, or over 111 when city tax is also charged, and the city tax
	 * is total over 111. Example: 11100 with city tax gives cityTax 100, VAT 1000 and cash 10000;
	 * 11000 without gives VAT 1000 and cash 10000. Without VAT, city tax is total over 101, so
	 * 10100 gives 100 and cash 10000.
	 */
	public void updateTotals(){
		
		double dtotalAmt = 0;		
		
		dtotalAmt = totalAmt;
		
		// Starts from "no tax" so any branch that charges nothing leaves cash equal to the total
		// and VAT at zero.
		cashAmt = totalAmt;
		vatAmount = 0;
		
		// Shows two decimals only when the value has a fractional part, otherwise none; the same
		// test is used for every amount label.
		if(dtotalAmt-(int)dtotalAmt > 0){
			dun.setText("Нийт дүн: " + String.format("%,.2f", totalAmt));  ///If Decimal value
		} else
			dun.setText("Нийт дүн: " + String.format("%,.0f", totalAmt));
					
		cityTax = 0;		
		
		// The city-tax checkbox only counts when the session enables city tax; otherwise the label
		// is reset to zero even if the box is ticked.
		if(session.isVat()){
			
			double ddtotalAmt = 0;
			double vatDivisor;
			
			if(session.isNxat()){
				if(cititax.isChecked()){
					// Rounded to cents before it is subtracted, so cashAmt is computed from the
					// rounded city tax and rounded VAT.
					ddtotalAmt = (totalAmt/111);
					ddtotalAmt = roundTo(ddtotalAmt,2);
					cityTax = ddtotalAmt;
					if(cityTax-(int)cityTax > 0){
						cititax.setText("НХАТ: " + String.format("%,.2f", cityTax));  ///If Decimal value
					} else{
						cititax.setText("НХАТ: " + String.format("%,.0f", cityTax));
					}
					// 111 instead of 110 makes the VAT base exclude the city-tax share of the
					// gross total.
					vatDivisor = 111;
				} else {
					cititax.setText("НХАТ:0 ");
	    			vatDivisor = 110;
				}
			} else {
				cititax.setText("НХАТ:0 ");
				vatDivisor = 110;
			}
			
			// the divisor includes the city tax share when it is charged
			ddtotalAmt = totalAmt*10/vatDivisor;			
			
			// Rounded before storing so the stored, sent and printed VAT match the label.
			ddtotalAmt = roundTo(ddtotalAmt, 2);
			vatAmount = ddtotalAmt;			
			// Net amount shown as "Дүн"; the three parts add back to the total within rounding.
			cashAmt = totalAmt - vatAmount - cityTax ;
			
			
			if(ddtotalAmt-(int)ddtotalAmt > 0){
				noat.setText("НӨАТ: " + String.format("%,.2f", vatAmount)); ///If Decimal value
			} else{
				noat.setText("НӨАТ: " + String.format("%,.0f", vatAmount));
			}		
			
			dtotalAmt = cashAmt;
			
			if(dtotalAmt-(int)dtotalAmt > 0){
				noatgui.setText("Дүн: " + String.format("%,.2f", cashAmt));  ///If Decimal value
			} else{
				noatgui.setText("Дүн: " + String.format("%,.0f", cashAmt));
			}
			
			
		} else if(session.isNxat()){
			if(cititax.isChecked()){				
				// Same rounding as the VAT branch; here only city tax is taken out of the total.
				double ddtotalAmt = (totalAmt/101);
				ddtotalAmt = roundTo(ddtotalAmt,2);
				cityTax = ddtotalAmt;
				
				cashAmt = totalAmt - cityTax ;
				
				if(cityTax-(int)cityTax > 0){
					cititax.setText("НХАТ: " + String.format("%,.2f", cityTax));  ///If Decimal value
				} else{
					cititax.setText("НХАТ: " + String.format("%,.0f", cityTax));
				}				
			} else
				cititax.setText("НХАТ:0 ");
		} else{
			cititax.setText("НХАТ:0 ");
		}				
		
	}
	
	/**
	 * Clears every per-sale field and the inputs after a print attempt. Setting the amount text to
	 * empty fires the amount watcher, which parses it as 0 and reruns updateTotals, so the labels
	 * are refreshed too.
	 */
	public void resetForm(){
		
		dtdNumber = "";
		lotteryNumber = "";
		billType="1";
		totalAmt=0;
		cashAmt=0;
		vatAmount = 0;	
		cityTax = 0;

		spareR ="";
		spareS ="";
		spareT ="";
		spareU ="";
		spareV ="";
		spareW ="";
		spareX ="";		
		spareY ="";
		spareZ ="";
		spareA0 ="";
		spareB0 ="";
		buyerName = "";
		buyerRegNo = "";
		
		ttdnumber.setText("");
		// Must run for the labels to be recalculated; clearing totalAmt above does not touch the
		// views by itself.
		amount.setText("");		
		// Checking the first radio button fires the radio listener when it changes the selection,
		// which also updates billType and the buyer widgets.
		rbtn1.setChecked(true);
		cititax.setChecked(false);
		
	}
	
	/**
	 * Parses the formatted amount text into a double, never throwing. Whitespace and thousands
	 * commas are removed first. Example: "1,234.50" becomes "1234.50" and returns 1234.5; null,
	 * "null", empty text, "." or any unparsable text return 0.
	 */
	public double parseAmount(String amount){
		double result = 0;
		if(amount == null)
			amount = "0";
		
        String cleanString = amount.trim();
        
        cleanString = cleanString.replaceAll("\\s+", "");
        cleanString = cleanString.replace("", "");
        cleanString = cleanString.replace(",", "");
        
        // The text "null" is treated as zero rather than left to fail parsing.
        if (cleanString.equals("null")) {
        	cleanString = "0";
        }
        
        if(cleanString.length()>0){
        	
        	if(cleanString.equals(".")){
        		cleanString = "0";
        	}
        	
        	if(cleanString.equals("")){
        		cleanString = "0";
        	}
        	
        	if(cleanString.isEmpty()){
        		cleanString = "0";
        	}
        	
        	// Any text Double.valueOf rejects, such as letters, yields 0 instead of an exception.
        	try {
        		result = Double.valueOf(cleanString.trim());  
            } catch (NumberFormatException e) {
                result = 0;
            }
        }
		return result;
	}
	
	/**
	 * Runs the merchant lookup off the main thread: doInBackground makes a blocking GET for the
	 * URL in params[0], and onPostExecute on the main thread shows the company name or an error. A
	 * failed call returns an empty string, which then fails JSON parsing and shows the
	 * internet-error toast.
	 */
	private class MerchantInfoTask extends AsyncTask<String, Void, String> {
		OkHttpClient httpClient = new OkHttpClient();
		@Override
		protected String doInBackground(String... params) {
			Request request;
			
			Log.d("TAG", "url: " + params[0]);			
			request = new Request.Builder()
            .url(params[0])
            .cacheControl(new CacheControl.Builder().noCache().build())
            .build();
			String resultText = "";
			try {
				// A new client with five-minute connect, read and write timeouts replaces the
				// field on every call; the progress dialog stays up for that long if the server
				// does not answer.
				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.connectTimeout(5, TimeUnit.MINUTES);
				builder.readTimeout(5, TimeUnit.MINUTES);
				builder.writeTimeout(5, TimeUnit.MINUTES);
				httpClient =  builder.build();
				Response response = httpClient.newCall(request).execute();
				// Writes the shared responceMsgCode field, which SendReceiptTask writes too.
				responceMsgCode =String.valueOf(response.code());										
				resultText = response.body().string();											
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a missing body, leaves resultText empty and records
				// this text as the response code.
				responceMsgCode = "400 Time Out." ;
			}
			return resultText;			
		}
		
		/**
		 * Runs on the main thread, so it can dismiss the dialog and touch views; the dialog is
		 * dismissed first so every outcome releases the screen.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			Log.d("TAG",result);
			pDialog.dismiss();
			
			try {
				// URL-decoding also turns each '+' in the reply into a space before it is parsed
				// as JSON.
				result = URLDecoder.decode(result, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			
			Log.d("TAG",result);
			
			JSONObject jresult;
			try {
				jresult = new JSONObject(result);
				// getString throws when "name" is missing, which lands in the JSON error branch;
				// an empty name shows the error dialog.
				if(!jresult.getString("name").equals("")){
					companyname.setText(jresult.getString("name"));  
					companyname.setVisibility(View.VISIBLE);
					
					Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_errror_ok), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();					
				} else{
					AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
					alertDialog.setTitle(R.string.text_error);
			    	alertDialog.setMessage(getResources().getString(R.string.text_errror_ttd));	            
			    	alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    }
					});
					alertDialog.show();					
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_send_internet_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();
			}						
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	/*----------------------------------------
	   * SaveData
	   */

		public void saveData(){
			// Prepares and sends one sale. It reads today's last bill number and the logged-in
			// user's password from SQLite, builds an encrypted token and a document number, fills
			// jsonObject and starts SendReceiptTask. The progress dialog shown here is dismissed
			// in that task's onPostExecute, so it must always run.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage(getResources().getString(R.string.text_save_data_wait));		
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
	        pDialog.show();				
			
			startDate = new Date();
			// startDate is also used later by printReceipt for the date and time lines, so the
			// printed time is the save time.
			docDate =new SimpleDateFormat("yyyy-MM-dd").format(startDate);
			SQLiteDatabase dbE = new DatabaseHelper(MainActivity.this).getReadableDatabase();
			
			// The bill number is only read when the query returns exactly one row; a null column
			// gives 0.
			Cursor cursorE = dbE.rawQuery(getResources().getString(R.string.sql_billnumber_CustomerOrder), new String[] {docDate});					
			if (cursorE != null) {						
				if(cursorE.getCount()==1) {
					cursorE.moveToFirst();
					String s = cursorE.getString(cursorE.getColumnIndex("billnumber"));
					if ( s != null)
						billNumber = Integer.parseInt(s);
					else 
						billNumber = 0;	
				}
				cursorE.close();
			}
			
			// The number used for this sale is one more than the stored value, so the first sale
			// of a day gets 1 when the stored value is null.
			billNumber=billNumber+1;
			
			String pass = "";
			// If the user row is not found exactly once, the password stays empty and the token is
			// built from an empty password.
			Cursor cursorp = dbE.rawQuery(getResources().getString(R.string.sql_sel_users) , new String[]{session.getLoginUser()});	
			if (cursorp != null) {
				cursorp.moveToFirst();
				if(cursorp.getCount()==1) {
					 pass = cursorp.getString(cursorp.getColumnIndex("password")).toString();					
				}
				cursorp.close();  
			}  				
			dbE.close();									
			
			// The token is "password,user,date" encrypted with CipherHelper and string-encoded;
			// any encryption failure sends an empty token instead of aborting.
			String token = pass +","+ session.getLoginUser() +","+ docDate;
			byte[] dataEnc = null;
			
			try {
				dataEnc = encode.encrypt(token);
				token = CipherHelper.encodeToString(dataEnc);
			} catch (Exception e1) {
				e1.printStackTrace();			
				token="";
			}
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			String fdate = dateFormat.format(startDate);
			
			UUID uuid = UUID.randomUUID();
			String randomUUIDString = uuid.toString();
			// Document number is the first 10 hex characters of a random UUID, then employeeCode
			// with "emp" removed, then the eight-digit yyyyMMdd date, then the bill number without
			// padding; for bill 7 it ends in the date followed by 7.
			docNum = randomUUIDString.replaceAll("-", "").substring(0, 10) + employeeCode.replace("emp", "") + fdate+ Integer.toString(billNumber);
			
	        // Full endpoint is the server base from resources plus the customer path from
	        // resources.
	        String server_url = getResources().getString(R.string.appinfo_geturl_server) + getResources().getString(R.string.SERVER_URL_cust_one);      
	        
	        
	        // jsonObject is a field because SendReceiptTask reads it in the background; it must be
	        // complete before execute is called below.
	        jsonObject = new JSONObject();
			try {
				jsonObject.accumulate("docnum", docNum);
				jsonObject.accumulate("docdate", docDate);
				jsonObject.accumulate("token", token);
				jsonObject.accumulate("setamount", totalAmt);
				jsonObject.accumulate("citytax", cityTax);
				jsonObject.accumulate("ttd", buyerRegNo);
				jsonObject.accumulate("billtype", billType);	
				jsonObject.accumulate("vat", vatAmount);	
				jsonObject.accumulate("imei",loginPrefs.getString(getResources().getString(R.string.loginPrefs_imei), ""));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Runs asynchronously, so the lines after it run before the server answers.
			new SendReceiptTask().execute(server_url);			
			
			// This warning comes before the server reply; a sale is still sent and stored while
			// the printer is off.
			if(!printerOn){
				Toast.makeText(getApplicationContext(), "Принтертэй холболт үүсэж чадсангүй тул хэвлэх боломжгүй та борлуулалтын жагсаалт руу орж хэвлэнэ үү!", Toast.LENGTH_LONG).show();
			}
		
		}
		/**
		 * Posts the sale and processes the reply. doInBackground sends jsonObject as the single
		 * form field "senddatas"; onPostExecute reads the document, QR and lottery values and only
		 * then stores and prints the sale.
		 */
		private class SendReceiptTask extends AsyncTask<String, Void, String> {
			OkHttpClient httpClient = new OkHttpClient();
			@Override
			protected String doInBackground(String... params) {
				FormBody formBody;
				Request request;
			
				// jsonObject is read here on the background thread, after saveData has finished
				// filling it.
				formBody = new FormBody.Builder().add("senddatas", jsonObject.toString()).build();
				
				Log.d("TAG", "url: " + params[0]);
				request = new Request.Builder()
                .url(params[0])
                .cacheControl(new CacheControl.Builder().noCache().build())
                .post(formBody)
                .build();
				String resultText = "";
				try {
					OkHttpClient.Builder builder = new OkHttpClient.Builder();
					builder.connectTimeout(5, TimeUnit.MINUTES);
					builder.readTimeout(5, TimeUnit.MINUTES);
					builder.writeTimeout(5, TimeUnit.MINUTES);
					httpClient =  builder.build();
					Response response = httpClient.newCall(request).execute();
					responceMsgCode =String.valueOf(response.code());										
					resultText = response.body().string();							
				} catch (Exception e) {
					e.printStackTrace();
					responceMsgCode = "400 Time Out." ;
				}
				return resultText;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				Log.d("TAG",result);
				pDialog.dismiss();
				int msgcode = 0;
				
				
				JSONObject jresult;
				try {
					jresult = new JSONObject(result);
					// Every key is read with a throwing getter, so a reply missing any of "mgs",
					// "dtd", "qrcode" or "lot" shows the internet-error toast and nothing is
					// saved.
					msgcode = jresult.getInt("mgs");
					dtdNumber = jresult.getString("dtd");
					qrCode = jresult.getString("qrcode");
					lotteryNumber=  jresult.getString("lot");
					if(!dtdNumber.equals("")){
						
						// A consumer receipt with no lottery number is not saved or printed.
						// org.json returns the text "null" for a JSON null, hence both
						// comparisons.
						if(billType.equals("1") && (lotteryNumber.equals("null") || lotteryNumber.equals(""))){
							Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_responce_error_nolottery), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
							toast.show();
						} else{
							lotteryNumber=  jresult.getString("lot");
							dtdNumber = jresult.getString("dtd");
							qrCode = jresult.getString("qrcode");
							// The sale is stored only when the server returned a document number,
							// and storing leads on to printing.
							saveToDatabase();
						}
						
					} else{
						// An empty document number means the server did not accept the sale; the
						// form is left as it was.
						Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_send_date_error_save), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();
					}									
					
				} catch (JSONException e) {
					e.printStackTrace();
					Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_send_internet_error), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}
		}		
		
		/**
		 * Builds the receipt as text laid out for 42 columns, encodes it with encodeToPrinterBytes
		 * and writes it after a few printer setup commands, then prints the QR code and feeds
		 * paper. With no selected device it returns at once, which also skips the resetForm at the
		 * end.
		 */
		public void printReceipt() {
			
			if(con_dev == null)
				return;
			
			if( printerOn){
				
				Toast.makeText(getApplicationContext(), "Хэвлэж байна...! Түр хүлээнэ үү.", Toast.LENGTH_LONG).show();											

				byte[] sendData = null;

				// Shop name, cashier name and registration number come from the login preferences,
				// and each defaults to empty.
				String shopname = loginPrefs.getString(getResources().getString(R.string.loginPrefs_companyname), "");	
				String username = loginPrefs.getString(getResources().getString(R.string.loginPrefs_name), "");				
				String phone = loginPrefs.getString(getResources().getString(R.string.loginPrefs_phone), "");
				String ttd = loginPrefs.getString(getResources().getString(R.string.loginPrefs_ttd), "");
								
				int lenSpace = 0;

				StringBuilder BillNo = new StringBuilder();
				String BillId = Integer.toString(billNumber);		

				// Pads the bill number to four digits: 7 becomes "0007", 42 becomes "0042"; five
				// or more digits are left alone.
				if(BillId.length() ==1 )BillId = "000" + BillId;  /// count
				if(BillId.length() ==2 )BillId = "00" + BillId;
				if(BillId.length() ==3 )BillId = "0" + BillId;

				// Keeps the line at 42 columns: "BillNo:" (7) plus a 4-digit id plus 21 spaces
				// plus "POS #:0001" (10) is 42, and a 5-digit id gets 20 spaces.
				lenSpace = 29-BillId.length() - 4;
				String sFooter = "";
				for (int ii = 0; ii < lenSpace; ii++) {
					sFooter = sFooter + " ";
				}
				BillNo.append("BillNo:" + BillId + sFooter + "POS #:0001" );								
				
				StringBuilder dateFooter = new StringBuilder();

				sFooter = "";
				// Fourteen spaces fill the date line exactly: 6 label chars, 10 date chars, 14
				// spaces, 4 label chars and 8 time chars make 42.
				for (int ii = 0; ii < 14; ii++) {
					sFooter = sFooter + " ";
				}
				dateFooter.append("Огноо:" + new SimpleDateFormat("yyyy-MM-dd").format(startDate) + sFooter + "Цаг:" + new SimpleDateFormat("HH:mm:ss").format(startDate));				
				
				StringBuilder headerFooter = new StringBuilder();
				lenSpace = 0;
				String header = "ИРГЭН ОЧИХ БАРИМТ";
				if(billType.equals("3")){
					header = "БАЙГУУЛЛАГАД ОЧИХ БАРИМТ";					
				}
				// Centres the header with equal padding each side; an odd remainder leaves the
				// line one short, as 17 chars gives 12 + 17 + 12 = 41.
				lenSpace = (42-header.length())/2;
				
				sFooter ="";
				for (int ii = 0; ii <lenSpace; ii++) {
					sFooter = sFooter + " ";
				}
				headerFooter.append(sFooter + header + sFooter);
				headerFooter.append("\n");				
				
				headerFooter.append("Байгууллагын нэр:" + shopname);
				headerFooter.append("\n");
				
				headerFooter.append("РД:" + ttd + "  ");
				headerFooter.append("\n");
				
				// The document number line is skipped when the server sent none.
				if(!dtdNumber.equals("")){
					headerFooter.append("ДДТД:" + dtdNumber);
					headerFooter.append("\n");
				}
				
				// Organisation receipts add the buyer's name and registration number taken at save
				// time.
				if(billType.equals("3")){					
					headerFooter.append("Худалдан авагчийн нэр:" + buyerName);
					headerFooter.append("\n");
					
					headerFooter.append("ТТД:" + buyerRegNo);
					headerFooter.append("\n");
				}
								
				headerFooter.append(BillNo);
				headerFooter.append("\n");
				
				StringBuilder cashierNameFooter = new StringBuilder();
				cashierNameFooter.append("Кассчин: " + username );
				headerFooter.append(cashierNameFooter);
				headerFooter.append("\n");
				
				headerFooter.append(dateFooter);
				headerFooter.append("\n");
				// A rule of 42 dashes marks the full print width that the padding arithmetic
				// targets.
				String footerLabel = "------------------------------------------";
				headerFooter.append(footerLabel);
				headerFooter.append("\n");	
				
				lenSpace = 0;
				sFooter ="";
				String totalText;
				// The spacing puts the amount's last character in column 41: the label is 29 chars
				// and lenSpace - 1 spaces are added. Example: "12,500" (6 chars) gives lenSpace 7,
				// six spaces, and a 41-char line.
				if(totalAmt-(int)totalAmt > 0){
					totalText = String.format("%,.2f",totalAmt);
					lenSpace = 42-(totalText.length())-29;
					for (int ii = 1; ii < lenSpace; ii++) {
						sFooter = sFooter + " ";
					}
					
				} else {
					totalText = String.format("%,.0f",totalAmt);
					lenSpace = 42-(totalText.length())-29;
					
					for (int ii = 1; ii < lenSpace; ii++) {
						sFooter = sFooter + " ";
					}							
				}	
							    			
				footerLabel = "Бараа үйчилгээний үнийн дүн: " + sFooter + totalText;
				
				// amount goes to its own line when the row is too wide
				if(footerLabel.length()> 41){
					// Used when the amount is over 12 chars: the label goes on its own line and
					// the amount is right-aligned on the next, again ending at column 41.
					String stmp ="";
					for (int ii = 1; ii < (42 - (totalText.length())); ii++) {
						stmp = stmp + " ";
					}
					footerLabel = "Бараа үйчилгээний үнийн дүн: ";
					headerFooter.append(footerLabel);
					headerFooter.append("\n");
					footerLabel = stmp +  totalText;							
				} 
							    			
				headerFooter.append(footerLabel);
				headerFooter.append("\n");
				footerLabel = "------------------------------------------";
				headerFooter.append(footerLabel);				
				
				// VAT and city-tax lines are printed only when non-zero, so receipts without those
				// taxes omit them.
				if(vatAmount > 0){					
					
					lenSpace = 0;							
					sFooter ="";
					if(vatAmount-(int)vatAmount > 0){
						lenSpace = 0-(String.format("%,.2f",vatAmount).length()); 
						for (int ii = 0; ii < lenSpace; ii++) {
							sFooter = sFooter + " ";
						}
									
						footerLabel = "НӨАТ: " + sFooter + String.format("%,.2f",vatAmount);
						
					} else {
						
						lenSpace = 0-(String.format("%,.0f",vatAmount).length());
						
						for (int ii = 0; ii < lenSpace; ii++) {
							sFooter = sFooter + " ";
						}
						
						footerLabel = "НӨАТ: " + sFooter + String.format("%,.0f",vatAmount);							
					}					
					
					
					lenSpace = 0;
					sFooter ="";
					// Padding of 41 minus the label's length right-aligns the VAT line to end at
					// column 41, like the other amount lines.
					for (int ii = 1; ii < 42 -footerLabel.length(); ii++) {
						sFooter = sFooter + " ";
					}
					headerFooter.append("\n");
					headerFooter.append(sFooter);				
					headerFooter.append(footerLabel);										
					
				}
				
				// City tax follows the same right-aligned layout as the VAT line.
				if(cityTax > 0){
										
					lenSpace = 0;							
					sFooter ="";

					if(cityTax-(int)cityTax > 0){						
						
						lenSpace = 0-(String.format("%,.2f",cityTax).length());
						for (int ii = 0; ii < lenSpace; ii++) {
							sFooter = sFooter + " ";
						}
						
						footerLabel = "НХАТ: " + sFooter + String.format("%,.2f",cityTax);
					} else{
												
						lenSpace = 0-(String.format("%,.0f",cityTax).length());					
						for (int ii = 0; ii < lenSpace; ii++) {
							sFooter = sFooter + " ";
						}
						
						footerLabel = "НХАТ: " + sFooter + String.format("%,.0f", cityTax);
					}					
					
					lenSpace = 0;
					sFooter ="";

					for (int ii = 1; ii <  (42-footerLabel.length()); ii++) {
					    sFooter = sFooter + " ";
					}					
					headerFooter.append("\n");
					headerFooter.append(sFooter);				
					headerFooter.append(footerLabel);
				}
				
				// Төлөх дүн
				String payAmount = "";
				if(totalAmt-(int)totalAmt > 0){
					payAmount = String.format("%,.2f", totalAmt);
				} else{
					payAmount = String.format("%,.0f", totalAmt);					
				}
				
				// The amount due is the gross total, formatted with decimals only when it has a
				// fraction, and right-aligned to column 41 by the loop below.
				footerLabel = "ТӨЛӨХ ДҮН: "+ payAmount;				

				sFooter ="";
				for (int ii = 1; ii < (42- footerLabel.length()) ; ii++) {
					sFooter = sFooter + " ";
				}
				headerFooter.append("\n");
				headerFooter.append(sFooter);
				headerFooter.append(footerLabel);
				headerFooter.append("\n");			
							                                               
		    	//Byte set	  
		        byte[] command = { 0x1B, 0x4D, 0x02 };
				// These setup commands go out before any text, so the text written later uses the
				// settings they select.
				printer.write(command);

				command = new byte[]{ 0x1C, 0x2E, 0x02 };
				printer.write(command);				
				
				command = new byte[]{ 0x1B, 0x52, 0x00 };
				printer.write(command);						
				
		       
		        /*
		         * 
		         * ESC t n – Хэвлэх үсгийн хуудас
		         * */

		        command = new byte[]{ 0x1B, 0x74, 0x11 };
		        // The code-page byte written here is chosen by the saved printer name; every other
		        // printer gets the default byte, and encodeToPrinterBytes assumes the page
		        // selected here.
		        if(session.getPrinterName().equals("RPP300")){
		        	 command = new byte[]{ 0x1B, 0x74, 0x07 };
		        }
						
				printer.write(command);						   		   		        
		        
		        command = new byte[]{ 0x1D, 0x21, 0x00 };	//print size 
				printer.write(command);
				
		    	command = new byte[]{ 0x1B, 0x21, 0x01 };	//print size 0001
				printer.write(command);	
							
				// The lottery line is centred like the header and added only for a real number. It
				// also overwrites lotteryNumber with the prefixed text, which saveToDatabase has
				// already stored by this point.
				if(!"".equals(lotteryNumber) ){					
					if(!"null".equals(lotteryNumber)){
						lotteryNumber= "Сугалаа: "+ lotteryNumber;
						lenSpace = (42-lotteryNumber.length())/2;
						String ss ="";
						for (int ii = 0; ii <lenSpace; ii++) {
							ss = ss + " ";
						}
						headerFooter.append(ss);
						headerFooter.append(lotteryNumber);
						headerFooter.append(ss);						
						headerFooter.append("\n");
					}
				}				
				
				// All header, amount and lottery text goes to the printer in one write.
				sendData = encodeToPrinterBytes(headerFooter.toString());
				printer.write(sendData);
								
				// A fresh builder collects only what follows the QR code.
				headerFooter = new StringBuilder();
				
				if (!qrCode.equals("")) {
					
					// Devices with this exact name get the QR data as a printer-side command; all
					// others receive a rendered bitmap.
					if( con_dev.getName().equals("BlueTooth Printer")){	
						byte[] orgData = qrCode.getBytes();
						// The length field counts the data plus 3 and is split into low and high
						// bytes: 100 data bytes give 103, so low is 103 and high is 0.
						int qrCodeSize = orgData.length+3;
						byte store_len_low = (byte) (qrCodeSize % 256);
						byte store_len_high = (byte) (qrCodeSize / 256);
						byte[] qrHeader = new byte[] { 0x1b, 0x5a, 0x01, 0x01, 0x04, store_len_low, store_len_high };
						byte[] printB = new byte[qrHeader.length + orgData.length];
						System.arraycopy(qrHeader, 0, printB, 0, qrHeader.length);
						System.arraycopy(orgData, 0, printB, qrHeader.length, orgData.length);
		
						// A line feed goes out before the QR command so the code starts on a new
						// line.
						headerFooter.append("\n");						
						sendData = encodeToPrinterBytes(headerFooter.toString());
						printer.write(sendData);										
						
						command = new byte[] { 0x1D, 0x78, 0x21 };
						printer.write(command);						
		
						printer.write(printB);	
						
					}
					else { //Print QR code as a bitmap
						
						// The bitmap path renders the QR text through ZXing and then sends it with
						// bitmapToBytes, which needs the image to be at most 2040 pixels wide and
						// 255 rows high.
						QrBitmapEncoder qrCodeEncoder = new QrBitmapEncoder(qrCode, null,
								"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 225);
						Bitmap bitmap = null;
						try {
							bitmap = qrCodeEncoder.encodeAsBitmap();
						} catch (WriterException e1) {
							e1.printStackTrace();
						}					
						command = new byte[]{0x1B, 0x40};
						
						printer.write(command);
						command = bitmapToBytes(bitmap);						
						printer.write(command);
						
						
					}
					
				}				
				
				// Four trailing line feeds advance the paper past the printed content.
				sendData = encodeToPrinterBytes(headerFooter.append("\n\n\n\n").toString());
				printer.write(sendData);										
				
					
			} else {
				Toast.makeText(getApplicationContext(), "Принтертэй холболт үүсэж чадсангүй. Та принтер болон bluetooth шалгана уу!", Toast.LENGTH_LONG).show();
				
			}					
					
			// Runs after both the printed and the printer-off branch, so the form is cleared
			// either way once a device was selected.
			resetForm();			
		}								
		
		/**
		 * Stores the accepted sale in one insert, then prints when Bluetooth is on and a device is
		 * selected, and otherwise shows a message and clears the form. It runs only from
		 * SendReceiptTask after a usable reply.
		 */
		public void saveToDatabase(){
			  SQLiteDatabase db = new DatabaseHelper(MainActivity.this).getWritableDatabase();        
		      SQLiteStatement stmt = db.compileStatement(getResources().getString(R.string.sql_ins_CustomerOrder));
		      // The single insert runs in a transaction that is committed just after it runs.
		      db.beginTransaction();		      
		         
		      Date curDate = new Date();	  
			  SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   				 
		      String today =  formatter.format(curDate);
		          
		      stmt.clearBindings();
		         
		      // Thirteen values bound as strings in this fixed order; it must match the
		      // placeholder order of the insert statement in resources. The stored lottery value
		      // is still the raw server value here.
		      stmt.bindString(1, docNum);
		      stmt.bindString(2, docDate);
		      stmt.bindString(3, Integer.toString(billNumber));
		      stmt.bindString(4, Double.toString(totalAmt));
		      stmt.bindString(5, today);
		      stmt.bindString(6, buyerName);
		      stmt.bindString(7, buyerRegNo);
		      stmt.bindString(8, session.getLoginUser());
		      stmt.bindString(9, lotteryNumber);
		      stmt.bindString(10, dtdNumber);
		      stmt.bindString(11, qrCode);
		      stmt.bindString(12, billType);	
		      stmt.bindString(13, Double.toString(cityTax));

		      // execute throws on an SQL error, which would leave the transaction open and skip
		      // printing.
		      stmt.execute();
		      db.setTransactionSuccessful(); 
		      db.endTransaction();
		      db.close();
		      
		      // printerOn is not checked here; printReceipt checks it and shows its own message
		      // when false.
		      if( printer.isBluetoothEnabled() && (con_dev != null ) ){
		    	  printReceipt();
	      	} else {
	      		Toast.makeText(getApplicationContext(), "Принтертэй холболт үүсэж чадсангүй тул баримт хэвлэх боломжгүй!", Toast.LENGTH_SHORT).show();
				resetForm();
	      	} 
		}		
		
	/*
	 * OnResume
	 * */	
	
	@Override
    protected void onResume() {
        // Repeats the login check from onCreate each time the screen returns to the foreground, so
        // a session ended elsewhere sends the user back to login.
        super.onResume();        
        
       
        if(!session.isLoggedIn()){
			SharedPreferences.Editor editor = getSharedPreferences("eloginPrefs", MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            //clear alarmManageView
            cancelAlarm();
            session.setLogin(false,session.getLoginUser());
            employeeCode = "";
            
			Intent login = new Intent(MainActivity.this, LoginActivity.class);
			login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			login.addCategory(Intent.CATEGORY_HOME);
			startActivity(login);					
			finish();
		}
        
    }
	
	/*---------------------------------------------------------
	 *
	 * 
	 * ------------------------ Create()---------------------
	 * 
	 */
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the whole screen. It finds views, schedules the alarm, creates the session, checks
		// login, sets tax-dependent visibility and the exit time, selects and connects a paired
		// printer, then installs the listeners and shows the account status dialog. The order
		// matters: session must exist before the login and tax checks, and printer before anything
		// that can save or print.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);		
		
		instance = this;
		
		// Sets the process-wide default locale from a resource string; the later upper-casing of
		// registration numbers uses this default.
		Locale locale = new Locale(getResources().getString(R.string.text_en)); 
        Locale.setDefault(locale);
        
        
        printerOn = false;
        
		loginPrefs = this.getSharedPreferences("eloginPrefs", Context.MODE_PRIVATE);
				
		rgroup =(RadioGroup) findViewById(R.id.radioBiltype);
		rbtn1 = (RadioButton) findViewById(R.id.radio1);
		rbtn2 = (RadioButton) findViewById(R.id.radio2);
		Layoutbiltype2 = (RelativeLayout) findViewById(R.id.Layoutbiltype2);
		Layoutbiltype2.setVisibility(View.GONE);
		
		cititax = (CheckBox) findViewById(R.id.cititax);
		
		ttdnumber = (EditText) findViewById(R.id.ttdnumber);
		amount = (EditText) findViewById(R.id.amount);
		btnSearch = (Button) findViewById(R.id.btnSearch);
			
		
		// ttd check button (cusomter)
		ttdButtonCheck = (Button) findViewById(R.id.buttonttdcheck);
		savebtncust = (Button) findViewById(R.id.savebtncust);
		
		dun = (TextView) findViewById(R.id.dun);
		noatgui = (TextView) findViewById(R.id.noatgui);
		noat = (TextView) findViewById(R.id.noat);
		usageStatus = (TextView) findViewById(R.id.usestatus);
		companyname = (TextView) findViewById(R.id.companyname);		
		companyname.setVisibility(View.GONE);
		
		mainMenu = (ImageView) findViewById(R.id.mainmenu); 
		
		companyname.setText("");		
		cititax.setChecked(false);
		ttdButtonCheck.setEnabled(false);	
		amount.setText("");
		
		// Runs before the login check, so a logged-out user briefly has the alarm scheduled before
		// cancelAlarm removes it.
		scheduleAlarm();		
		session = new AppPreferences(getApplicationContext()); 
		
		usageStatus.setText("Таны үйчилгээний дуусах хугацаа: "+loginPrefs.getString(getResources().getString(R.string.loginPrefs_end_date), ""));
		
		/*
		 * 
		 * ------------------Start session manager-----------
		 * 
		 */
        
        if(!session.isLoggedIn()){
			// Not logged in: clear the stored login data, stop the alarm, mark the session logged
			// out and go to the login screen.
			SharedPreferences.Editor editor = getSharedPreferences("eloginPrefs", MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            //clear alarmManageView
            cancelAlarm();
            session.setLogin(false,session.getLoginUser());
            employeeCode = "";
            
			Intent login = new Intent(MainActivity.this, LoginActivity.class);
			login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			login.addCategory(Intent.CATEGORY_HOME);
			startActivity(login);					
			finish();
		}
        
        // The registration-number field starts disabled; choosing the organisation radio button
        // enables it.
        ttdnumber.setFocusable(false);
        ttdnumber.setClickable(false);
        ttdnumber.setEnabled(false);
        
        ttdnumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
               
            }

            @Override
            public void afterTextChanged(Editable s) {
            		// setText inside afterTextChanged fires this watcher again, but then the text
            		// is already upper-case, so it stops after one extra pass. The cursor is moved
            		// to the end after each rewrite.
            		String strValue = s.toString();
            		String upperStr = strValue.toUpperCase();
            		if(!strValue.equals(upperStr)){
                        
                		ttdnumber.setText(upperStr);
            			ttdnumber.setSelection(upperStr.length());
                	}            		
            }
        });
        
        
        // The city-tax checkbox and the VAT labels are shown only when the session enables those
        // taxes, matching the branches in updateTotals.
        if(session.isNxat()){
        	cititax.setVisibility(View.VISIBLE);
        } else {
        	cititax.setVisibility(View.GONE);
        }
		
		if(session.isVat()){
			noat.setVisibility(View.VISIBLE);
			noatgui.setVisibility(View.VISIBLE);
		} else{
			noat.setVisibility(View.GONE);
			noatgui.setVisibility(View.GONE);
		}	
		
		
		// Exit time is stored as now plus eight hours in milliseconds.
		long exitTime = new Date().getTime() + (8*60*60*1000);  ///8 hour		
		session.setExitTime(exitTime);
		/**
		 * Bluetooth check
		 */
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 25 is passed back to onRequestPermissionsResult, which forwards the
            // result to EasyPermissions.
            if (!EasyPermissions.hasPermissions(this, bluetoothPermissions)) {
                EasyPermissions.requestPermissions(this, "message", 25, bluetoothPermissions);
            }
        }
		
		try {
			// getDefaultAdapter returns null on a device without Bluetooth; the resulting
			// exception is caught below and con_dev stays null.
			BluetoothAdapter mBluetoothAdapter =BluetoothAdapter.getDefaultAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				
				Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
			
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					
					// With no saved printer address, each paired device overwrites con_dev, so the
					// last one in the set's iteration order is chosen; with a saved address only
					// the matching device is taken.
					if(session.getPrinterEmacAddress().equals(""))
						con_dev = device;
					else {
						if(session.getPrinterEmacAddress().equals(device.getAddress())){
							con_dev = device;
							break;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The printer reports connection events to printerHandler, which keeps printerOn up to
		// date.
		printer = new BluetoothPrinter(this, printerHandler);

		if (!printer.isAvailable()) {
			Toast.makeText(MainActivity.this,
				 " Та принтер болон bluetooth шалгана уу !",
							Toast.LENGTH_LONG).show();
			
		} 
		
		// Connection is attempted only when Bluetooth is on and a device was selected; otherwise
		// the user is told to check the printer.
		if (!printer.isBluetoothEnabled() || con_dev == null) {
			Toast.makeText(MainActivity.this,
					 " Та принтер болон bluetooth шалгана уу !",
								Toast.LENGTH_LONG).show();

		} else {
			
			
			printer.connect(con_dev);
		}
		
		/**
		 * End Bluetooth check
		 */
		
		amount.addTextChangedListener(new AmountTextWatcher(amount));
		
		// Added after the AmountTextWatcher, so it reads the field once that watcher has finished
		// with it.
		amount.addTextChangedListener(new TextWatcher() { 

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				String amountStr = amount.getText().toString();    		
        		 		
        		// Every edit reparses the whole field and recomputes the taxes, so totalAmt always
        		// reflects the current text.
        		totalAmt = parseAmount(amountStr);
              	
              	updateTotals();
			}
			
		});
		
		session = new AppPreferences(getApplicationContext());	
		
		// Ticking or unticking city tax changes the divisors in updateTotals, so the totals are
		// recomputed on each click.
		cititax.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {               
                updateTotals();
            }
        });    
		
		/*
		 * Mainmenu textview
		 */
		
		mainMenu.setOnClickListener(new OnClickListener() {
			// Opens the main menu; clicks within one second of the last accepted button click are
			// ignored.
			@Override
			public void onClick(View v) {
				
				// Preventing multiple clicks, using threshold of 1 second
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
		            return;
		        }
		        mLastClickTime = SystemClock.elapsedRealtime();								
				
				Intent mainBack = new Intent(MainActivity.this, MainMenuActivity.class);
				mainBack.addCategory(Intent.CATEGORY_HOME);				
				startActivity(mainBack);	
			}
		});
		
		
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override

			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// The bill type is chosen by comparing the button's text with a fixed label; any
				// other button counts as an organisation sale.
				RadioButton rd = (RadioButton) findViewById(checkedId);
				if(rd.getText().equals("ЭЦСИЙН ХЭРЭГЛЭЭНД")){
					billType = "1";
					companyname.setVisibility(View.GONE); 
					ttdnumber.setFocusable(false);
					ttdnumber.setClickable(false);
					ttdnumber.setText("");
					companyname.setText("");
					
					ttdnumber.setEnabled(false);
					ttdButtonCheck.setEnabled(false);
					Layoutbiltype2.setVisibility(View.GONE);
				}					
				else{
					// Organisation mode enables and focuses the registration field and asks the
					// soft keyboard to show.
					Layoutbiltype2.setVisibility(View.VISIBLE);
					companyname.setVisibility(View.VISIBLE);
					companyname.setText("");
					ttdnumber.setFocusable(true);
					ttdnumber.setClickable(true);
					
					billType = "3";
					ttdnumber.setEnabled(true);
					ttdButtonCheck.setEnabled(true);
					ttdnumber.setFocusableInTouchMode(true);
					ttdnumber.requestFocus();
		
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.showSoftInput(ttdnumber, InputMethodManager.SHOW_IMPLICIT);
					
				}				
				
			}

		});	
		
		
		ttdButtonCheck.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Preventing multiple clicks, using threshold of 1 second
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
		            return;
		        }		        		      
				
				// The number is cleaned the same way as in the save handler so the lookup and the
				// saved value agree.
				checkTtd = ttdnumber.getText().toString().trim();
				checkTtd = checkTtd.replaceAll("\\s+", "");				
				checkTtd = checkTtd.toUpperCase(Locale.getDefault());			
				
				if(checkTtd.equals("")){
					Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_tdd_empty), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
					return;
				} else if(checkTtd.length()<7){
					Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_tdd_empty), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();                    
                    return;
				}
				
				// The debounce time is only recorded after validation, so rejected clicks do not
				// block the next attempt.
				mLastClickTime = SystemClock.elapsedRealtime();
				
				
				/*
				 * Iternet connection
				 */
				
				NetworkChecker nw= new NetworkChecker(getApplicationContext());
				if(nw.isConnected()){
					checkMerchant();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_internet_error), Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();					
				}
				//End check						
			}	
		});	
		
		// Opens the device picker; its choice comes back through onActivityResult with
		// REQUEST_CONNECT_DEVICE.
		btnSearch.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {		
				
				// Preventing multiple clicks, using threshold of 1 second
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
		            return;
		        }		        		      
				
				mLastClickTime = SystemClock.elapsedRealtime();
				
				Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
    			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
							
			}
		});	
		
		
		// Validates the sale and starts saveData when the network is reachable.
		savebtncust.setOnClickListener(new OnClickListener() { 
			
		@Override
			
			
		public void onClick(View v) {
				
				// Preventing multiple clicks, using threshold of 1 second
		        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
		            return;
		        }		        		      
				mLastClickTime = SystemClock.elapsedRealtime();
		        
				// Blocks a save while the parsed amount is zero or negative, including an empty
				// field.
				if(totalAmt <= 0){
					Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_errror_amountzero), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
					return;
				}
				
				// Organisation sales need a registration number of at least seven characters after
				// whitespace removal and upper-casing.
				if(billType.equals("3")){//Байгууллагад
					buyerRegNo = ttdnumber.getText().toString().trim();
					buyerRegNo = buyerRegNo.replaceAll("\\s+", "");
					buyerRegNo = buyerRegNo.toUpperCase(Locale.getDefault());			
					
					if(buyerRegNo.equals("") || buyerRegNo.length()<7){
						Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.text_tdd_empty), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
	                    toast.show();
	                    return;
					}
					
					// The buyer name is whatever the company label shows, empty if the number was
					// never checked.
					buyerName = companyname.getText().toString();
				}				
			
				NetworkChecker nw= new NetworkChecker(getApplicationContext());
				
				// Without a connection nothing is sent, stored or printed, and the form keeps its
				// values.
				if(nw.isConnected()){
					saveData();
				} else{
					Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_newcust_internet_error), Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
				}
				
				
			
			 }
		});		
		
		
		
		// On every creation an information dialog shows one of two stored status messages, picked
		// by whether the stored flag is "0".
		AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
		alertDialog.setTitle(R.string.text_info);
		
		// The flag defaults to "0" when missing, which selects the first message.
		if((loginPrefs.getString(getResources().getString(R.string.loginPrefs_posapi), "0")).equals("0"))
    		alertDialog.setMessage(loginPrefs.getString(getResources().getString(R.string.loginPrefs_customerstatus), ""));
    	else alertDialog.setMessage(loginPrefs.getString(getResources().getString(R.string.loginPrefs_customer_status_use), ""));
    		
		alertDialog.setIcon(R.drawable.ic_launcher);
		
        alertDialog.setButton(getResources().getString(R.string.btnClose), new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();       
        
	}
	
	
	
	/**
	 * On Back Pressed exit with in 2 seconds.
	 */
    @Override
    public void onBackPressed() {

        // A second back press within 2000 ms logs out and closes; the first only shows the exit
        // hint.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            logout(1);
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.txt_exitapp), Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so the window always counts from the latest press.
        lastBackPressTime = System.currentTimeMillis();
    }
    /*----------------------------------------------------------
	 * 
	 * 
	 * onDestroy Activity
	 * 
	 */
	@Override
	protected void onDestroy() {		    	
		// Stops the printer connection and cancels the repeating alarm, then drops the printer
		// reference.
		super.onDestroy();	
		
        if (printer != null) {
            printer.stop();
        }
       
        cancelAlarm();
		printer = null;
	}		
	
	/**
	 * Clears the stored login data and marks the session logged out; only flag 1 also finishes the
	 * activity.
	 */
	public void logout(int flag){
		
		SharedPreferences.Editor editor = getSharedPreferences("eloginPrefs", MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();      
        
        
        session.setLogin(false, session.getLoginUser());
        
        employeeCode = "";
                
        if(flag == 1){
        	finish();
        }
        
	} 
	
	 /**
	  * The hardware menu key opens the main menu and is consumed; all other keys get default
	  * handling.
	  */
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {	
	        if (keyCode == KeyEvent.KEYCODE_MENU) {
	        	Intent mainMenu = new Intent(MainActivity.this, MainMenuActivity.class);        	
	        	mainMenu.addCategory(Intent.CATEGORY_HOME);	        	
	        	startActivity(mainMenu);
	        }else {
	        	return super.onKeyDown(keyCode, event);
	        }
	        return true;   
	  }  
	 
	/**
	 * Forwards permission results to EasyPermissions so the request made in onCreate is processed
	 * by that library.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}	    
}
