/*
 * Builds a receipt-printer job as an ordered list of command byte chunks, and stores printer
 * settings in the SQLite equipment table. The add and set methods each append bytes from the
 * net.posprinter helpers to commandList, choosing the 58 or 80 helper by isPT210 or interf.
 * getListCommand then joins the chunks in that order into one payload. The loaders read rows where
 * tip is 0 into the fields and derive the width from the model name; saveToBase writes the fields
 * back. isPT210 and interf must be set, by a loader or a setter, before any method that branches
 * on them, since unboxing null or calling equals on null throws NullPointerException.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos80;

public class Printer {

    private Integer id;
    private String model;
    private String interf;
    private String address;
    private String port;
    private Integer id_sklad;
    /**
     * Static, so one flag is shared by every Printer instance; in this class only its accessors
     * read or write it.
     */
    public static boolean ISCONNECT = false;
    /**
     * Ordered command chunks that getListCommand joins in insertion order; the methods here only
     * append, and setCommandList swaps in a whole new list.
     */
    private ArrayList<byte[]> commandList = new ArrayList<>();
    /**
     * Width taken from the last space-separated token of the model name by the loaders, falling
     * back to 64.
     */
    private Integer with;
    /**
     * Boxed Boolean that picks between the 58 and 80 command helpers; addPrintCut and
     * addCashboxOpen unbox it, so it must be set before they run.
     */
    public Boolean isPT210;

    public void setWith(Integer w) {
        with = w;
    }

    public Boolean getPT210() {
        return isPT210;
    }

    public void setPT210(Boolean PT210) {
        isPT210 = PT210;
    }

    /**
     * The PT210 path queues only print-and-feed; the other path also queues the 80 helper's cut
     * command with the arguments 66 and 1 passed through as given.
     */
    public void addPrintCut() {
        if (isPT210) {
            commandList.add(DataForSendToPrinterPos58.printAndFeedLine());
        } else {
            commandList.add(DataForSendToPrinterPos80.printAndFeedLine());
            commandList.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(66,
                    1));
        }
    }

    /**
     * Nothing is queued for a PT210, so calling this is harmless on that model.
     */
    public void addCashboxOpen() {
        if (!isPT210) {
            commandList.add(DataForSendToPrinterPos80.creatCashboxContorlPulse(0,
                    25, 10));
        }
    }
    /**
     * Little-endian split, lowest byte first: value 0x0102 with width 2 gives {0x02, 0x01}, and
     * width 1 keeps only the low byte, so 300 becomes 44.
     */
    public static byte[] intToBytes(int value, int width) {
        byte[] src = new byte[width];  //创建一个数组
        for (int i = 0; i < width; i++) {
            src[i] = (byte) ((value >>> 8 * i) & 0xFF);   //得到每次的单个字节
        }
        return src;
    }

    /**
     * Encodes as UTF-8, decodes back to a String, then re-encodes in charset; an unsupported
     * charset makes it print the stack trace and return null.
     */
    public static byte[] strTobytes(String data, String charset) {
        byte[] by = null;
        try {
            by = data.getBytes("utf-8");
            by = new String(by, "utf-8").getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            by = null;
        }
        return by;
    }

    /**
     * Queues font 1, using the 58 helper when interf is "2" and the 80 helper otherwise; interf
     * must be non-null, and on interface "2" isPT210 must also be set.
     */
    public void clearCommandList() {
        if (interf.equals("2")) {
            commandList.add(new byte[]{});
            if (isPT210) {
                commandList.add(new byte[]{});
            }
            commandList.add(
                    DataForSendToPrinterPos58.selectFont(1));
        } else {
            commandList.add(new byte[]{});
            commandList.add(DataForSendToPrinterPos80.selectFont(1));
        }
    }

    /**
     * Always uses the 80 helper, whatever the model.
     */
    public void setCodePage(Integer pageId) {
        commandList.add(DataForSendToPrinterPos80.selectCharacterCodePage(pageId));
    }
    public void setFont(Integer fontId) {
        commandList.add(DataForSendToPrinterPos80.selectFont(fontId));
    }

    /**
     * Queues size, then alignment, then the text bytes, so the settings apply to this text.
     * Alignment maps "left" to 0 and "center" to 1; any other non-empty value, such as "right" or
     * "Center" (the match is case-sensitive), gives 2, and an empty string gives 0.
     */
    public void addText(String text, Integer size, String align) {
        String encodingSys = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            encodingSys = "";
        }
        byte[] add = strTobytes(text, encodingSys);
        if (size > 0) {
            commandList.add(DataForSendToPrinterPos80.selectCharacterSize(size));
        } else {
            commandList.add(DataForSendToPrinterPos80.selectCharacterSize(size));
        }

        if (align.length() > 0) {
            if (align.equals("left")) {
                commandList.add(
                        DataForSendToPrinterPos80.selectAlignment(0));
            } else if (align.equals("center")) {
                commandList.add(
                        DataForSendToPrinterPos80.selectAlignment(1));
            } else {
                commandList.add(
                        DataForSendToPrinterPos80.selectAlignment(2));
            }
        } else {
            commandList.add(DataForSendToPrinterPos80.selectAlignment(0));
        }
        commandList.add(add);
    }

    /**
     * Queues raw UTF-8 bytes with no size or alignment commands, so the text prints with whatever
     * settings earlier chunks left, for example centred after addQRCode.
     */
    public void addMessage(String message) {
        try {
            byte[] add = message.getBytes("utf-8");
            commandList.add(add);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * The data must be stored before the print command, which prints from the storage area.
     * Centring is left in effect for later chunks that do not set alignment.
     */
    public void addQRCode(String qrcode) {
        commandList.add(
                DataForSendToPrinterPos80.selectAlignment(1));
        commandList.add(DataForSendToPrinterPos80.SetsTheSizeOfTheQRCodeSymbolModule(5));
        commandList.add(DataForSendToPrinterPos80.SetsTheErrorCorrectionLevelForQRCodeSymbol(48));
        commandList.add(DataForSendToPrinterPos80.StoresSymbolDataInTheQRCodeSymbolStorageArea(qrcode));
        commandList.add(DataForSendToPrinterPos80.PrintsTheQRCodeSymbolDataInTheSymbolStorageArea());
    }


    /**
     * Queues single bytes built by intToBytes with width 1, then the data length and the encoded
     * data.
     */
    public void addBarcode(String barcode) {
        commandList.add(new byte[]{});
        commandList.add(new byte[]{});
        commandList.add(new byte[]{});
        byte[] add = intToBytes(0x03,1);
        commandList.add(add);
        commandList.add(new byte[]{});
        add = intToBytes(60,1);
        commandList.add(add);
        commandList.add(new byte[]{});
        // This is the character count, not the encoded byte count, and only its low 8 bits are
        // kept: "12345" gives 5, while 300 characters would give 44.
        add = intToBytes(barcode.length(),1);
        commandList.add(add);
        String encodingSys = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            encodingSys = "";
        }
        add = strTobytes(barcode,encodingSys);
        commandList.add(add);
    }

    /**
     * Each step copies the whole accumulated array, so the cost grows with chunk count times
     * payload size; an empty list gives an empty array, and the list itself is left unchanged.
     */
    public byte[] getListCommand() {
        byte[] res = new byte[]{};
        for (byte[] item: commandList) {
            res = addAll(res, item);
        }
        return res;
    }

    /**
     * Either input being null yields the one-byte array {0}, which then replaces everything
     * accumulated so far in getListCommand; otherwise {1,2} and {3} give {1,2,3}.
     */
    public static byte[] addAll(final byte[] array1, byte[] array2) {
        if (array1 == null || array2 == null) {
            return new byte[]{0};
        }
        byte[] joinedArray = Arrays.copyOf(array1, array1.length + array2.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }

    /**
     * Returns at least one space, padding text up to ln, or up to 2*ln or 3*ln once it is longer.
     * With ln 10: length 4 gives 6 spaces, length 10 or 12 widens ln to 20 and gives 10 or 8,
     * length 25 widens it to 30 and gives 5, and length 35 gives a single space.
     */
    public static String probelCheck(String text, Integer ln) {
        Integer len = text.length();
        if (len >= ln) {
            if (len >= ln * 2) {
                ln *= 3;
            } else {
                ln *= 2;
            }
        }
        String res = " ";
        if (len < ln) {
            ln -= len;
            for (int i = 1; i < ln; i++) {
                res = res + " ";
            }
        }
        return res;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getInterf() {
        return interf;
    }

    public void setInterf(String interf) {
        this.interf = interf;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Integer getId_sklad() {
        return id_sklad;
    }

    public void setId_sklad(Integer id_sklad) {
        this.id_sklad = id_sklad;
    }

    public static boolean isISCONNECT() {
        return ISCONNECT;
    }

    public static void setISCONNECT(boolean ISCONNECT) {
        Printer.ISCONNECT = ISCONNECT;
    }

    public ArrayList<byte[]> getCommandList() {
        return commandList;
    }

    /**
     * Replaces the list reference; getCommandList hands out the same live list, so a caller's
     * changes affect the queued job.
     */
    public void setCommandList(ArrayList<byte[]> commandList) {
        this.commandList = commandList;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Integer getWith() {
        return with;
    }

    /**
     * With select *, the cursor column positions 1 and 3 to 7 must match the table's column order
     * for id, model, interf, address, port and sklad. No matching rows gives an empty list.
     */
    public static ArrayList<Printer> getFromBaseList(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        ArrayList <Printer> printers = new ArrayList<>();
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor =  database.rawQuery("select * from equipment where tip= 0", null);
        if (cursor.moveToFirst()) {
            do {
                Printer p = new Printer();
                p.setId(cursor.getInt(1));
                p.setModel(cursor.getString(3));
                p.setInterf(cursor.getString(4));
                p.setAddress(cursor.getString(5));
                p.setPort(cursor.getString(6));
                p.setId_sklad(cursor.getInt(7));
                if (p.getModel().contains("")) {
                    p.setPT210(true);
                } else {
                    p.setPT210(false);
                }
                // The model is split on single spaces, and the last token is used only when there
                // are two or more tokens: "XP 80" gives 80, while "XP" or "XP abc" keeps 64.
                String[] part = p.getModel().split(" ");
                Integer wPrinter = 64;
                if (part.length > 1) {
                    try {
                        wPrinter = Integer.valueOf(part[part.length - 1]);
                    } catch (Exception e) {
                        wPrinter = 64;
                    }
                }
                p.setWith(wPrinter);
                printers.add(p);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database it reads from.
        cursor.close();
        database.close();
        return printers;
    }

    /**
     * Fills this object from the first matching row only and returns it; with no match the fields
     * keep their previous values.
     */
    public Printer getFromBaseBySklad(Integer id_sklad, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor =  database.rawQuery("select * from equipment where tip= 0 and sklad = "+id_sklad.toString(), null);
        if (cursor.moveToFirst()) {
                this.setId(cursor.getInt(1));
                this.setModel(cursor.getString(3));
                this.setInterf(cursor.getString(4));
                this.setAddress(cursor.getString(5));
                this.setPort(cursor.getString(6));
                this.setId_sklad(cursor.getInt(7));
            if (this.getModel().contains("")) {
                this.setPT210(true);
            } else {
                this.setPT210(false);
            }
                String[] part = this.getModel().split(" ");
                Integer wPrinter = 64;
                if (part.length > 1) {
                    try {
                        wPrinter = Integer.valueOf(part[part.length - 1]);
                    } catch (Exception e) {
                        wPrinter = 64;
                    }
                }
                this.setWith(wPrinter);
        }
        cursor.close();
        database.close();
        return this;
    }

    /**
     * Same mapping as getFromBaseBySklad, but selected by the ind column; with no match this
     * object is returned unchanged.
     */
    public Printer getFromBase(Integer ind, Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor cursor =database.rawQuery("select * from equipment where tip= 0 and ind= "+ind.toString(), null);
        if (cursor.moveToFirst()) {
            this.setId(cursor.getInt(1));
            this.setModel(cursor.getString(3));
            this.setInterf(cursor.getString(4));
            this.setAddress(cursor.getString(5));
            this.setPort(cursor.getString(6));
            this.setId_sklad(cursor.getInt(7));
            if (this.getModel().contains("")) {
                this.setPT210(true);
            } else {
                this.setPT210(false);
            }
            String[] part = this.getModel().split(" ");
            Integer wPrinter = 64;
            if (part.length > 1) {
                try {
                    wPrinter = Integer.valueOf(part[part.length - 1]);
                } catch (Exception e) {
                    wPrinter = 64;
                }
            }
            this.setWith(wPrinter);
        }
        cursor.close();
        database.close();
        return this;
    }

    /**
     * The lookup on ind equal to id decides between updating and inserting; the values sent come
     * from this object's current fields.
     */
    public void saveToBase(Context context) {
        DatabaseHelper db = new DatabaseHelper(context);
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("", id);
        cv.put("", 0);
        cv.put("eqname", this.model);
        cv.put("interf", this.interf);
        cv.put("addr", this.address);
        cv.put("port", this.port);
        cv.put("sklad", this.id_sklad);
        Cursor cursor =database.rawQuery("select * from equipment where ind = "+id, null);
        if (cursor.moveToFirst()) {
            database.update("equipment", cv, "" + cursor.getInt(0), null);
        } else {
            database.insert("equipment", null, cv);
        }
        cursor.close();
        database.close();
    }
}
