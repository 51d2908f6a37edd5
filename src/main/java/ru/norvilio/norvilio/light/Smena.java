/*
 * Models a cash-register shift: Gson reads and writes the exposed fields as JSON, and the SQLite
 * table "smena" (opened through DatabaseHelper) stores them. Rows are read by column position and
 * written by column name, and saveToBase inserts or updates a row keyed by the shift number.
 * recalcSmena rebuilds every counter from the shift's Kassa entries and Order counts, then saves
 * the result. Deleting a shift also removes its smenaprod rows and its Order and Kassa records.
 * Each database method opens its own helper and closes the database before returning.
 */
package ru.norvilio.norvilio.light;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Smena {

	/**
	 * Shift number, stored in column "nsmen"; every lookup, update and delete in this class
	 * matches on it rather than on the row's _id.
	 */
	@Expose
	@SerializedName("numSmena")
	private Integer numSmena;
	/**
	 * Kept as a string; the date queries compare it as text against "yyyy-MM-dd HH:mm:ss" values,
	 * so it must use that zero-padded layout to sort in time order.
	 */
	@Expose
	@SerializedName("openDate")
	private String openDate;
	/**
	 * The four-argument constructor sets this to "0" for a shift that is still open.
	 */
	@Expose
	@SerializedName("closeDate")
	private String closeDate;
	@Expose
	@SerializedName("openSumma")
	private Integer openSumma;
	/**
	 * Running cash balance: recalcSmena starts it at openSumma, adds cash that comes in and
	 * subtracts cash that goes out.
	 */
	@Expose
	@SerializedName("closeSumma")
	private Integer closeSumma;
	@Expose
	@SerializedName("idKassir")
	private Integer idKassir;
	/**
	 * The col* fields count entries and the matching sum* fields total their amounts; recalcSmena
	 * rebuilds both kinds from Kassa records.
	 */
	@Expose
	@SerializedName("colKassa")
	private Integer colKassa;
	@Expose
	@SerializedName("sumKassa")
	private Integer sumKassa;

	@Expose
	@SerializedName("colBeznal")
	private Integer colBeznal;
	@Expose
	@SerializedName("sumBeznal")
	private Integer sumBeznal;
	@Expose
	@SerializedName("colSkidka")
	private Integer colSkidka;
	/**
	 * Stored in column "numskid", not a "sum..." name, so the name passed to cv.put must stay as
	 * it is.
	 */
	@Expose
	@SerializedName("sumSkidka")
	private Integer sumSkidka;
	@Expose
	@SerializedName("colVnes")
	private Integer colVnes;
	@Expose
	@SerializedName("sumVnes")
	private Integer sumVnes;
	@Expose
	@SerializedName("colViplat")
	private Integer colViplat;
	@Expose
	@SerializedName("sumViplat")
	private Integer sumViplat;
	@Expose
	@SerializedName("colRashod")
	private Integer colRashod;
	/**
	 * Stored in column "numras".
	 */
	@Expose
	@SerializedName("sumRashod")
	private Integer sumRashod;
	@Expose
	@SerializedName("colKassaBack")
	private Integer colKassaBack;
	@Expose
	@SerializedName("sumKassaBack")
	private Integer sumKassaBack;
	@Expose
	@SerializedName("colInternetOrders")
	private Integer colInternetOrders;
	@Expose
	@SerializedName("colOrders")
	private Integer colOrders;
	/**
	 * Stored in column "cokrd".
	 */
	@Expose
	@SerializedName("colKredit")
	private Integer colKredit;
	@Expose
	@SerializedName("sumKredit")
	private Integer sumKredit;

	/**
	 * Leaves every field null; Gson and the static loaders use it and then fill the fields
	 * themselves.
	 */
	public Smena() {

	}

	/**
	 * Starts a new shift: the closing balance equals the opening cash, closeDate is "0", and all
	 * counters begin at zero.
	 */
	public Smena(Integer numSmena, String openDate, Integer openSumma, Integer idKassir) {
		this.numSmena = numSmena;
		this.openDate = openDate;
		this.closeDate = "0";
		this.openSumma = openSumma;
		this.closeSumma = openSumma;
		this.idKassir = idKassir;
		this.colKassa = 0;
		this.sumKassa = 0;
		this.colBeznal = 0;
		this.sumBeznal = 0;
		this.colSkidka = 0;
		this.sumSkidka = 0;
		this.colVnes = 0;
		this.sumVnes = 0;
		this.colViplat = 0;
		this.sumViplat = 0;
		this.colRashod = 0;
		this.sumRashod = 0;
		this.colKassaBack = 0;
		this.sumKassaBack = 0;
		this.colInternetOrders = 0;
		this.colOrders = 0;
		this.colKredit = 0;
		this.sumKredit = 0;
	}

	public Integer getNumSmena() {
		return numSmena;
	}

	public void setNumSmena(Integer numSmena) {
		this.numSmena = numSmena;
	}

	public String getOpenDate() {
		return openDate;
	}

	public void setOpenDate(String openDate) {
		this.openDate = openDate;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public Integer getOpenSumma() {
		return openSumma;
	}

	public void setOpenSumma(Integer openSumma) {
		this.openSumma = openSumma;
	}

	public Integer getCloseSumma() {
		return closeSumma;
	}

	public void setCloseSumma(Integer closeSumma) {
		this.closeSumma = closeSumma;
	}

	public Integer getIdKassir() {
		return idKassir;
	}

	public void setIdKassir(Integer idKassir) {
		this.idKassir = idKassir;
	}

	public Integer getColKassa() {
		return colKassa;
	}

	public void setColKassa(Integer colKassa) {
		this.colKassa = colKassa;
	}

	public Integer getSumKassa() {
		return sumKassa;
	}

	public void setSumKassa(Integer sumKassa) {
		this.sumKassa = sumKassa;
	}

	public Integer getColBeznal() {
		return colBeznal;
	}

	public void setColBeznal(Integer colBeznal) {
		this.colBeznal = colBeznal;
	}

	public Integer getSumBeznal() {
		return sumBeznal;
	}

	public void setSumBeznal(Integer sumBeznal) {
		this.sumBeznal = sumBeznal;
	}

	public Integer getColSkidka() {
		return colSkidka;
	}

	public void setColSkidka(Integer colSkidka) {
		this.colSkidka = colSkidka;
	}

	public Integer getSumSkidka() {
		return sumSkidka;
	}

	public void setSumSkidka(Integer sumSkidka) {
		this.sumSkidka = sumSkidka;
	}

	public Integer getColVnes() {
		return colVnes;
	}

	public void setColVnes(Integer colVnes) {
		this.colVnes = colVnes;
	}

	public Integer getSumVnes() {
		return sumVnes;
	}

	public void setSumVnes(Integer sumVnes) {
		this.sumVnes = sumVnes;
	}

	public Integer getColViplat() {
		return colViplat;
	}

	public void setColViplat(Integer colViplat) {
		this.colViplat = colViplat;
	}

	public Integer getSumViplat() {
		return sumViplat;
	}

	public void setSumViplat(Integer sumViplat) {
		this.sumViplat = sumViplat;
	}

	public Integer getColRashod() {
		return colRashod;
	}

	public void setColRashod(Integer colRashod) {
		this.colRashod = colRashod;
	}

	public Integer getSumRashod() {
		return sumRashod;
	}

	public void setSumRashod(Integer sumRashod) {
		this.sumRashod = sumRashod;
	}

	public Integer getColKassaBack() {
		return colKassaBack;
	}

	public void setColKassaBack(Integer colKassaBack) {
		this.colKassaBack = colKassaBack;
	}

	public Integer getSumKassaBack() {
		return sumKassaBack;
	}

	public void setSumKassaBack(Integer sumKassaBack) {
		this.sumKassaBack = sumKassaBack;
	}

	public Integer getColInternetOrders() {
		return colInternetOrders;
	}

	public void setColInternetOrders(Integer colInternetOrders) {
		this.colInternetOrders = colInternetOrders;
	}

	public Integer getColOrders() {
		return colOrders;
	}

	public void setColOrders(Integer colOrders) {
		this.colOrders = colOrders;
	}

	public Integer getColKredit() {
		return colKredit;
	}

	public void setColKredit(Integer colKredit) {
		this.colKredit = colKredit;
	}

	public Integer getSumKredit() {
		return sumKredit;
	}

	public void setSumKredit(Integer sumKredit) {
		this.sumKredit = sumKredit;
	}

	/**
	 * Fills this object in place from the first row with the given number and returns it for
	 * chaining; if no row matches, the fields keep their values. Cursor column 0 is _id, so the
	 * fields are read from columns 1 to 24 in declaration order.
	 */
	public Smena getFromBase(Integer numSmen, Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from smena where nsmen=?", new String[] { numSmen.toString() });

		if (c.moveToFirst()) {
			this.numSmena = c.getInt(1);
			this.openDate = c.getString(2);
			this.closeDate = c.getString(3);
			this.openSumma = c.getInt(4);
			this.closeSumma = c.getInt(5);
			this.idKassir = c.getInt(6);
			this.colKassa = c.getInt(7);
			this.sumKassa = c.getInt(8);
			this.colBeznal = c.getInt(9);
			this.sumBeznal = c.getInt(10);
			this.colSkidka = c.getInt(11);
			this.sumSkidka = c.getInt(12);
			this.colVnes = c.getInt(13);
			this.sumVnes = c.getInt(14);
			this.colViplat = c.getInt(15);
			this.sumViplat = c.getInt(16);
			this.colRashod = c.getInt(17);
			this.sumRashod = c.getInt(18);
			this.colKassaBack = c.getInt(19);
			this.sumKassaBack = c.getInt(20);
			this.colInternetOrders = c.getInt(21);
			this.colOrders = c.getInt(22);
			this.colKredit = c.getInt(23);
			this.sumKredit = c.getInt(24);
		}
		c.close();
		db.close();
		return this;
	}

	/**
	 * Inserts or updates: if a row with this numSmena exists, it overwrites the first such row
	 * through its _id, otherwise it inserts a new row. numSmena must not be null, because it is
	 * turned into a string for the lookup.
	 */
	public void saveToBase(Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("nsmen", numSmena);
		cv.put("odate", openDate);
		cv.put("cdate", closeDate);
		cv.put("osumm", openSumma);
		cv.put("csumm", closeSumma);
		cv.put("kassir", idKassir);
		cv.put("colka", colKassa);
		cv.put("sumka", sumKassa);
		cv.put("colbez", colBeznal);
		cv.put("sumbez", sumBeznal);
		cv.put("colskid", colSkidka);
		cv.put("numskid", sumSkidka);
		cv.put("colvn", colVnes);
		cv.put("sumvn", sumVnes);
		cv.put("colvip", colViplat);
		cv.put("sumvip", sumViplat);
		cv.put("colras", colRashod);
		cv.put("numras", sumRashod);
		cv.put("colvoz", colKassaBack);
		cv.put("sumvoz", sumKassaBack);
		cv.put("colnet", colInternetOrders);
		cv.put("colord", colOrders);
		cv.put("cokrd", colKredit);
		cv.put("sumkrd", sumKredit);

		// The ContentValues are built before the lookup so the update branch and the insert branch
		// share them.
		Cursor c = db.rawQuery("select * from smena where nsmen=?", new String[] { numSmena.toString() });

		if (c.moveToFirst()) {
			int id = c.getInt(0);
			db.update("smena", cv, "_id = " + String.valueOf(id), null);
		} else {
			db.insert("smena", null, cv);
		}
		c.close();
		db.close();
	}

	/**
	 * Loads every shift, highest shift number first; an empty table gives an empty list.
	 */
	public static ArrayList<Smena> getFromBaseList(Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		ArrayList<Smena> smenaList = new ArrayList<Smena>();

		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.query("smena", null, null, null, null, null, "nsmen DESC");
		if (c.moveToFirst()) {

			do {
				Smena singlesmena = new Smena();
				singlesmena.numSmena = c.getInt(1);
				singlesmena.openDate = c.getString(2);
				singlesmena.closeDate = c.getString(3);
				singlesmena.openSumma = c.getInt(4);
				singlesmena.closeSumma = c.getInt(5);
				singlesmena.idKassir = c.getInt(6);
				singlesmena.colKassa = c.getInt(7);
				singlesmena.sumKassa = c.getInt(8);
				singlesmena.colBeznal = c.getInt(9);
				singlesmena.sumBeznal = c.getInt(10);
				singlesmena.colSkidka = c.getInt(11);
				singlesmena.sumSkidka = c.getInt(12);
				singlesmena.colVnes = c.getInt(13);
				singlesmena.sumVnes = c.getInt(14);
				singlesmena.colViplat = c.getInt(15);
				singlesmena.sumViplat = c.getInt(16);
				singlesmena.colRashod = c.getInt(17);
				singlesmena.sumRashod = c.getInt(18);
				singlesmena.colKassaBack = c.getInt(19);
				singlesmena.sumKassaBack = c.getInt(20);
				singlesmena.colInternetOrders = c.getInt(21);
				singlesmena.colOrders = c.getInt(22);
				singlesmena.colKredit = c.getInt(23);
				singlesmena.sumKredit = c.getInt(24);
				smenaList.add(singlesmena);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return smenaList;
	}

	/**
	 * Returns shifts opened strictly after the given date, plus the shift that Numerator holds as
	 * the current one, even if that shift opened earlier. The date must use the same text layout
	 * as odate.
	 */
	public static ArrayList<Smena> getFromBaseListByDate(String date, Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		Numerator nmr = new Numerator().getFromBase(con);
		String smenaNum = String.valueOf(nmr.getSmena());
		ArrayList<Smena> smenaList = new ArrayList<Smena>();
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from smena where odate > ? or nsmen = ? ", new String[] { date, smenaNum });

		if (c.moveToFirst()) {

			do {
				Smena singlesmena = new Smena();
				singlesmena.numSmena = c.getInt(1);
				singlesmena.openDate = c.getString(2);
				singlesmena.closeDate = c.getString(3);
				singlesmena.openSumma = c.getInt(4);
				singlesmena.closeSumma = c.getInt(5);
				singlesmena.idKassir = c.getInt(6);
				singlesmena.colKassa = c.getInt(7);
				singlesmena.sumKassa = c.getInt(8);
				singlesmena.colBeznal = c.getInt(9);
				singlesmena.sumBeznal = c.getInt(10);
				singlesmena.colSkidka = c.getInt(11);
				singlesmena.sumSkidka = c.getInt(12);
				singlesmena.colVnes = c.getInt(13);
				singlesmena.sumVnes = c.getInt(14);
				singlesmena.colViplat = c.getInt(15);
				singlesmena.sumViplat = c.getInt(16);
				singlesmena.colRashod = c.getInt(17);
				singlesmena.sumRashod = c.getInt(18);
				singlesmena.colKassaBack = c.getInt(19);
				singlesmena.sumKassaBack = c.getInt(20);
				singlesmena.colInternetOrders = c.getInt(21);
				singlesmena.colOrders = c.getInt(22);
				singlesmena.colKredit = c.getInt(23);
				singlesmena.sumKredit = c.getInt(24);

				smenaList.add(singlesmena);
			} while (c.moveToNext());
		}

		c.close();
		db.close();
		return smenaList;
	}

	/**
	 * Deletes the shift's smenaprod rows, then the shift row, then its Order and Kassa records. If
	 * no smena row has this number, nothing is removed, not even Order or Kassa data.
	 */
	public static void deleteFromBase(Integer nsmen, Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		Cursor c = db.rawQuery("select * from smena where nsmen = " + nsmen.toString(), null);
		if (c.moveToFirst()) {
			// If several rows share the number, the loop runs once per row, so the product cleanup
			// and the Order and Kassa deletes run again on data that is already gone.
			do {
				Cursor productCursor = db.rawQuery("select * from smenaprod where smena = " + nsmen.toString(), null);
				if (productCursor.moveToFirst()) {
					do {
						// Product rows are removed one at a time by their own _id, taken from
						// column 0.
						db.delete("smenaprod", "_id = ?", new String[] { String.valueOf(productCursor.getInt(0)) });
					} while (productCursor.moveToNext());
				}
				productCursor.close();
				db.delete("smena", "_id = ?", new String[] { String.valueOf(c.getInt(0)) });

				Order.deleteFromBaseBySmena(nsmen, con);
				Kassa.deleteFromBaseBySmena(nsmen, con);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
	}

	/**
	 * Deletes every shift opened before midnight at the start of the day one week ago, keeping the
	 * current shift from Numerator.
	 */
	public static void deleteOldSmena(Context con) {
		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		// getDatePlus counts minutes, so -10080 is one week back.
		String date = DateUtils.getDatePlus("yyyy-MM-dd HH:mm:ss", -24 * 7 * 60);
		String currentSmen = String.valueOf(new Numerator().getFromBase(con).getSmena());
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// Cuts the cutoff back to the start of its day, so "D 14:30:00" becomes "D 00:00:00" and
		// shifts from that day are kept.
		date = date.split(" ")[0] + " 00:00:00";
		Cursor c = db.rawQuery("select * from smena where odate < ? ", new String[] { date });
		if (c.moveToFirst()) {
			do {
				Integer smena = c.getInt(1);
				// The shift number is compared as a string with the current number, so the open
				// shift is never deleted here.
				if (!String.valueOf(smena).equals(currentSmen)) {
					// deleteFromBase opens its own helper and deletes rows while this cursor is
					// still walking the query result.
					deleteFromBase(smena, con);
				}
			} while (c.moveToNext());
		}
		c.close();
		db.close();

	}

	/**
	 * Rebuilds a shift's totals from scratch and saves them. It starts from the stored header with
	 * every counter at zero, replays each Kassa entry of the shift, then sets the order counts.
	 * Example: opening 1000, a type 0 deposit of 200, a cash payment of 300 and a type 2 expense
	 * of 100 give closeSumma 1000 + 200 + 300 - 100 = 1400.
	 */
	public static Smena recalcSmena(Integer nsmen, Context con) {

		Smena sm = new Smena();

		DatabaseHelper sqlHelper = new DatabaseHelper(con);
		SQLiteDatabase db = sqlHelper.getReadableDatabase();

		Cursor c = db.rawQuery("select * from smena where nsmen=?", new String[] { nsmen.toString() });
		if (c.moveToFirst()) {
			sm.numSmena = c.getInt(1);
			sm.openDate = c.getString(2);
			sm.closeDate = c.getString(3);
			sm.openSumma = c.getInt(4);
			// Reads column 4 (the opening cash), not the stored closing balance, so the replay
			// starts from the opening amount.
			sm.closeSumma = c.getInt(4);
			sm.idKassir = c.getInt(6);
			sm.colKassa = 0;
			sm.sumKassa = 0;
			sm.colBeznal = 0;
			sm.sumBeznal = 0;
			sm.colSkidka = 0;
			sm.sumSkidka = 0;
			sm.colVnes = 0;
			sm.sumVnes = 0;
			sm.colViplat = 0;
			sm.sumViplat = 0;
			sm.colRashod = 0;
			sm.sumRashod = 0;
			sm.colKassaBack = 0;
			sm.sumKassaBack = 0;
			sm.colKredit = 0;
			sm.sumKredit = 0;
		}
		c.close();
		db.close();

		ArrayList<Kassa> list = Kassa.getFromBaseBySmena(nsmen, con);
		for (Kassa ks : list) {
			switch (ks.getTip()) {
			/*
			 * 0 - внесение 1 - оплата 2 - расход 3 - выплата 4 -
			 * возвратЭкрКассы
			 */
			case 0:
				// A deposit counts once and raises both sumVnes and the cash balance.
				sm.colVnes = sm.colVnes + 1;
				sm.sumVnes = sm.sumVnes + ks.getSumNal();
				sm.closeSumma = sm.closeSumma + ks.getSumNal();
				break;
			case 1:
				// Only the cash part of a payment changes closeSumma; the card, discount and
				// credit parts only add to their own sums, and each part counts only when it is
				// positive.
				if (ks.getSumNal() > 0) {
					sm.sumKassa = sm.sumKassa + ks.getSumNal();
					sm.closeSumma = sm.closeSumma + ks.getSumNal();
				}
				if (ks.getSumBeznal() > 0) {
					sm.sumBeznal = sm.sumBeznal + ks.getSumBeznal();
				}
				if (ks.getSumSkidka() > 0) {
					sm.sumSkidka = sm.sumSkidka + ks.getSumSkidka();
				}
				if (ks.getSumKredit() > 0) {
					sm.sumKredit = sm.sumKredit + ks.getSumKredit();
				}
				// Each payment adds to exactly one count, in the order cash, card, credit,
				// discount. A payment with cash 100 and card 50 raises colKassa by 1 and sumBeznal
				// by 50, but leaves colBeznal unchanged.
				if (ks.getSumNal() > 0) {
					sm.colKassa = sm.colKassa + 1;
				} else if (ks.getSumBeznal() > 0) {
					sm.colBeznal = sm.colBeznal + 1;
				} else if (ks.getSumKredit() > 0) {
					sm.colKredit = sm.colKredit + 1;
				} else if (ks.getSumSkidka() > 0) {
					sm.colSkidka = sm.colSkidka + 1;
				}
				break;
			case 2:
				// Expenses and payouts (case 3) add to their own counters and lower the cash
				// balance by the cash amount.
				sm.colRashod = sm.colRashod + 1;
				sm.sumRashod = sm.sumRashod + ks.getSumNal();
				sm.closeSumma = sm.closeSumma - ks.getSumNal();
				break;
			case 3:
				sm.colViplat = sm.colViplat + 1;
				sm.sumViplat = sm.sumViplat + ks.getSumNal();
				sm.closeSumma = sm.closeSumma - ks.getSumNal();
				break;
			case 4:
				// A return lowers the cash balance by its cash part and lowers sumBeznal by its
				// card part; unlike case 1, neither part is checked for being positive.
				sm.colKassaBack = sm.colKassaBack + 1;
				sm.sumKassaBack = sm.sumKassaBack + ks.getSumNal();
				sm.sumBeznal = sm.sumBeznal - ks.getSumBeznal();
				sm.closeSumma = sm.closeSumma - ks.getSumNal();
				break;
			case 5:
				// Only an entry whose comment exactly equals "смена закрыта" adds its cash to the
				// balance; any other type 5 entry changes nothing.
				if (ks.getComment().equals("смена закрыта")) {
					sm.closeSumma = sm.closeSumma + ks.getSumNal();
				}
				break;
			case 6:
				// Handled the same way as case 0: one more deposit, and the cash goes into both
				// sumVnes and the balance. Types not listed in the switch are skipped.
				sm.colVnes = sm.colVnes + 1;
				sm.sumVnes = sm.sumVnes + ks.getSumNal();
				sm.closeSumma = sm.closeSumma + ks.getSumNal();
				break;
			}
		}
		// The order counters were not reset above; these two calls overwrite them, differing only
		// in their third argument.
		sm.colInternetOrders = Order.getColOrders(nsmen, 6, 1, con);
		sm.colOrders = Order.getColOrders(nsmen, 6, 0, con);

		// Writes the rebuilt totals over the stored row through the insert-or-update logic, and
		// returns the same object.
		sm.saveToBase(con);
		return sm;
	}
}
