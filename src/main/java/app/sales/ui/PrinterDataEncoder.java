package app.sales.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a raster image's rows into the bytes sent to the printer: rows of "0"/"1" dots (a
 * multiple of 8 long) become hex rows, and hex rows become bytes.
 */
public class PrinterDataEncoder {

    public static List<String> binaryListToHexList(List<String> binaryList) {
        List<String> hexList = new ArrayList<String>();
        for (String row : binaryList) {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i + 8 <= row.length(); i += 8) {
                int value = Integer.parseInt(row.substring(i, i + 8), 2);
                hex.append(Character.forDigit(value >> 4, 16)).append(Character.forDigit(value & 0xF, 16));
            }
            hexList.add(hex.toString().toUpperCase());
        }
        return hexList;
    }

    public static byte[] hexListToBytes(List<String> hexList) {
        StringBuilder all = new StringBuilder();
        for (String hex : hexList) {
            all.append(hex);
        }
        byte[] bytes = new byte[all.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(all.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
