/*
 * Shows and manages the cafe's current cash shift. It reads the shift record, renders its counters
 * and kopeck amounts, and lets the user open or close a shift, print a shift report, or run X and
 * Z reports through the host activity. Nearly all state is shared with the host MainActivity: its
 * smena, its smenaOpen flag, the numerator counters, the printer queue and the fiscal-register
 * handles are read and rewritten here. Button presses only send command strings to the attached
 * listener. The actual state change happens in openSmena and closeSmena, which take the entered
 * amounts as strings. Both save a shift record and a type-5 Kassa entry, start fiscal-register
 * work on a background thread when a register is present, and then refresh the screen through
 * reloadView.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.util.List;

import ru.atol.drivers10.fptr.IFptr;

/**
 * Must be hosted by a MainActivity that also implements OnFragmentInteractionListener. onCreate
 * casts the activity to MainActivity, and onAttach rejects any other context.
 */
public class SmenaFragment extends Fragment {

    private Printer printer;
    private Cafe cafe;
    private ObnolorFiscalPrinter obnolor;
    private Kassa kassa;
    private Kkm kkm;
    private String dataQr;
    private Personal kassir, currentKassir;
    private Context ctx;
    private View view;
    private Button btSmenaOpen;
    private TextView tvNumSmena,
            tvDateOpen,
            tvDateClose,
            tvKassir,
            tvSumOpen,
            tvSumClose,
            tvColKassa,
            tvSumKassa,
            tvColBeznal,
            tvSumBeznal,
            tvColSkidka,
            tvSumSkidka,
            tvColVnesen,
            tvSumVnesen,
            tvColInkas,
            tvSumInkas,
            tvColRashod,
            tvSumRashod,
            tvColVozvrat,
            tvSumVozvrat,
            tvColInetOrders,
            tvColOrders,
            tvColKredit,
            tvSumKredit;
    /**
     * Copied from the host in onCreate. When it is false, openSmena and closeSmena skip the
     * fiscal-register calls, and openShift and makeZ start no thread.
     */
    private Boolean kkmPresent;
    private IFptr fptr;
    /**
     * One-shot flag. closeSmena sets it before calling printSmena so the report gets a closing-sum
     * row, and printSmena clears it after adding that row, so a later Print press leaves the row
     * out.
     */
    private Boolean printCloseSumma;
    private MainActivity ma;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed drops events while it is null.
     */
    private OnFragmentInteractionListener mListener;

    public SmenaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists; the cast throws ClassCastException if the host is not a
        // MainActivity.
        ma = (MainActivity) getActivity();
        ctx = ma.getApplicationContext();
        // Rebuilds the current shift's totals from storage, using the shift number kept in the
        // numerator.
        ma.smena = Smena.recalcSmena(ma.numerator.getSmena(), ctx);
        // kassir is whoever opened the displayed shift, while currentKassir is the logged-in user
        // from the numerator; a newly opened shift is recorded under currentKassir.
        kassir = new Personal().getFromBase(ma.smena.getIdKassir(), ctx);
        currentKassir = new Personal().getFromBase(ma.numerator.getPersonal(), ctx);
        cafe = new Cafe().getFromBase(ctx);
        kkm = new Kkm();
        kkmPresent = false;
        dataQr = "";
        printCloseSumma =false;
        // Overrides the false set just above. fptr and obnolor may each be null, and the register
        // methods below use the Atol handle first.
        kkmPresent = ma.kkmPresent;
        fptr = ma.fptr;
        obnolor = ma.obnolor;

        // The text "0" marks an unset date. A shift counts as open only when it has an open date
        // but no close date, so a never-opened record and a closed one both leave smenaOpen false.
        if (ma.smena.getOpenDate().equals("0")) ma.smenaOpen = false;
        else if (ma.smena.getCloseDate().equals("0"))  {
            ma.smenaOpen = true;
        } else ma.smenaOpen = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_smena, container, false);

        tvNumSmena = view.findViewById(R.id.tvNumSmena);
        tvDateOpen = view.findViewById(R.id.tvDateOpen);
        tvDateClose = view.findViewById(R.id.tvDateClose);
        tvKassir = view.findViewById(R.id.tvKassir);
        tvSumOpen = view.findViewById(R.id.tvSumOpen);
        tvSumClose = view.findViewById(R.id.tvSumClose);
        tvColKassa = view.findViewById(R.id.tvColKassa);
        tvSumKassa = view.findViewById(R.id.tvSumKassa);
        tvColBeznal = view.findViewById(R.id.tvColBeznal);
        tvSumBeznal = view.findViewById(R.id.tvSumBeznal);
        tvColSkidka = view.findViewById(R.id.tvColSkidka);
        tvSumSkidka = view.findViewById(R.id.tvSumSkidka);
        tvColVnesen = view.findViewById(R.id.tvColVnesen);
        tvSumVnesen = view.findViewById(R.id.tvSumVnesen);
        tvColInkas = view.findViewById(R.id.tvColInkas);
        tvSumInkas = view.findViewById(R.id.tvSumInkas);
        tvColRashod = view.findViewById(R.id.tvColRashod);
        tvSumRashod = view.findViewById(R.id.tvSumRashod);
        tvColVozvrat = view.findViewById(R.id.tvColVoszrat);
        tvSumVozvrat = view.findViewById(R.id.tvSumVozvrat);
        tvColInetOrders = view.findViewById(R.id.tvColInetOrders);
        tvColOrders = view.findViewById(R.id.tvColOrders);
        tvColKredit = view.findViewById(R.id.tvColKredit);
        tvSumKredit= view.findViewById(R.id.tvSumKredit);

        btSmenaOpen = view.findViewById(R.id.btSmenaOpen);
        // One button serves both actions; its label follows smenaOpen, and reloadView sets it
        // again after each change.
        if (ma.smenaOpen) {
            btSmenaOpen.setText("Закрыть");
            tvDateClose.setText(" открыта ");
        } else {
            btSmenaOpen.setText("Открыть");
            tvDateClose.setText("по: "+ma.smena.getCloseDate());
        }


        tvNumSmena.setText("смена: " + ma.smena.getNumSmena().toString());
        tvDateOpen.setText("с: "+ma.smena.getOpenDate());
        tvKassir.setText(kassir.getLastName());
        // Amounts are integer kopecks shown as rubles with two decimals, for example 123405 splits
        // into 1234 and 05 and is shown as "1234.05".
        tvSumOpen.setText(String.format("%d.%02d", ma.smena.getOpenSumma()/100, ma.smena.getOpenSumma()%100));
        tvSumClose.setText(String.format("%d.%02d", ma.smena.getCloseSumma()/100, ma.smena.getCloseSumma()%100));
        tvColKassa.setText(ma.smena.getColKassa().toString());
        tvSumKassa.setText(String.format("%d.%02d", ma.smena.getSumKassa()/100, ma.smena.getSumKassa()%100));
        tvColBeznal.setText(ma.smena.getColBeznal().toString());
        tvSumBeznal.setText(String.format("%d.%02d", ma.smena.getSumBeznal()/100, ma.smena.getSumBeznal()%100));
        tvColSkidka.setText(ma.smena.getColSkidka().toString());
        tvSumSkidka.setText(String.format("%d.%02d", ma.smena.getSumSkidka()/100, ma.smena.getSumSkidka()%100));
        tvColVnesen.setText(ma.smena.getColVnes().toString());
        tvSumVnesen.setText(String.format("%d.%02d", ma.smena.getSumVnes()/100, ma.smena.getSumVnes()%100));
        tvColInkas.setText(ma.smena.getColViplat().toString());
        tvSumInkas.setText(String.format("%d.%02d", ma.smena.getSumViplat()/100, ma.smena.getSumViplat()%100));
        tvColRashod.setText(ma.smena.getColRashod().toString());
        tvSumRashod.setText(String.format("%d.%02d", ma.smena.getSumRashod()/100, ma.smena.getSumRashod()%100));
        tvColVozvrat.setText(ma.smena.getColKassaBack().toString());
        tvSumVozvrat.setText(String.format("%d.%02d", ma.smena.getSumKassaBack()/100, ma.smena.getSumKassaBack()%100));
        tvColInetOrders.setText(ma.smena.getColInternetOrders().toString());
        tvColOrders.setText(ma.smena.getColOrders().toString());
        tvColKredit.setText(ma.smena.getColKredit().toString());
        tvSumKredit.setText(String.format("%d.%02d", ma.smena.getSumKredit()/100, ma.smena.getSumKredit()%100));

        // While the shift is closed, a press queues a cash-drawer opening on the receipt printer
        // and asks the listener for the opening amount. While it is open, the shift may be closed
        // only when no open orders remain.
        btSmenaOpen.setOnClickListener(view -> {
            if (!ma.smenaOpen) {
                if (ma.printerPresent) {
                    printer = new Printer();
                    printer.getFromBase(cafe.getPrinter(), ctx);
                    printer.clearCommandList();
                    printer.addCashboxOpen();
                    ma.addPrinter(printer);
                }
                onButtonPressed("open amount open");
            } else {

                List<OpenOrder> openOrders = OpenOrder.getFromBase(ctx);
                if (openOrders.size() == 0) {
                    // Old shift records are purged first. The closing request is sent only if the
                    // displayed shift is still the numerator's current shift, compared as text;
                    // otherwise the press does nothing further.
                    Smena.deleteOldSmena(ctx);
                    Integer numSmena = ma.smena.getNumSmena();
                    if (numSmena.toString().equals(ma.numerator.getSmena().toString())) {
                        // Totals are recalculated right before the closing sums are requested, so
                        // a later closeSmena compares the entered sums against fresh recorded
                        // figures.
                        ma.smena = Smena.recalcSmena(ma.numerator.getSmena(), ctx);
                        if (ma.printerPresent) {
                            printer = new Printer();
                            printer.getFromBase(cafe.getPrinter(), ctx);
                            printer.clearCommandList();
                            printer.addCashboxOpen();
                            ma.addPrinter(printer);
                        }
                        onButtonPressed("open amount smena");
                    }
                }else {
                    // If any order is still open, the shift stays open and only a warning is
                    // shown.
                    showAlertOpenOrders();
                }
            }


        });

        Button btBack = view.findViewById(R.id.btSmenaBack);
        btBack.setText("Назад");
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed("back");
            }
        });

        Button btSmenaPrint = view.findViewById(R.id.btSmenaPrint);
        btSmenaPrint.setText("Печать");
        btSmenaPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printSmena();
            }
        });

        Button xButton = view.findViewById(R.id.xButton);
        // The X and Z report buttons call the host activity's handlers, not this fragment's makeZ.
        xButton.setOnClickListener( view-> ma.makeX());

        Button zButton = view.findViewById(R.id.zButton);
        zButton.setOnClickListener( view-> ma.makeZ());

        return view;
    }

    /**
     * sumCash must be a whole number of kopecks.
     */
    public void openSmena(String sumCash) {

        // raznica stays 0 when the entered amount equals the previous shift's closing sum, so the
        // opening Kassa entry then adds no cash.
        Integer summa, raznica=0;

        // Integer.valueOf throws NumberFormatException for empty or non-numeric text, before
        // anything is saved.
        summa = Integer.valueOf(sumCash);
        Integer openSumma = ma.smena.getCloseSumma();
        // Whatever branch is taken, openSumma ends up equal to the entered amount. raznica is
        // nonzero only when the amount differs from the previous shift's closing sum. For example, a
        // close of 50000 and an entry of 52000 gives openSumma 52000 and raznica 2000.
        if (openSumma - summa != 0) {
            openSumma = summa;
            raznica = summa - ma.smena.getCloseSumma();
        }

        String dateTime = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        // The new shift number is the numerator's number plus one. The shift is dated now, belongs
        // to the logged-in cashier and takes the entered amount as its opening sum.
        Smena smena = new Smena(ma.numerator.getSmena() + 1, dateTime, openSumma, currentKassir.getId());
        smena.saveToBase(ctx);

        // The numerator is updated and saved right after the shift so that later records use the
        // new shift number; the check and basket counters restart at 0 for each shift.
        ma.numerator.setKassirId(smena.getIdKassir());
        ma.numerator.setKassirLastName(currentKassir.getLastName());
        ma.numerator.setSmena(smena.getNumSmena());
        ma.numerator.setNumCheck(0);
        ma.numerator.setNumBasket(0);
        ma.numerator.saveToBase(ctx);

        ma.smena = smena;

        // Type 5 entries record shift events. The cash part of this one is the opening difference,
        // so the 50000-to-52000 example records 2000.
        Kassa kassa = new Kassa();
        kassa.setTip(5);
        kassa.setComment("смена открыта");
        kassa.setSmena(ma.numerator.getSmena());
        kassa.setDate(dateTime);
        // numCheck was reset to 0 just above, so the opening entry always gets number 0.
        kassa.setNum(ma.numerator.getNumCheck());
        kassa.setNumDok(" ");
        kassa.setSumNal(raznica);
        kassa.setSumSkidka(0);
        kassa.setSumBeznal(0);
        kassa.setSumKredit(0);
        kassa.setIdKontragent(ma.numerator.getKassirId());
        kassa.saveToBase(ctx);

        // The fiscal register receives the full entered amount, not the difference.
        if (kkmPresent) openShift(summa);

        // reloadView recalculates from storage, so the screen shows the newly saved shift before
        // the host is notified and the catalogue opens.
        reloadView();

        onButtonPressed("smena open");
        ma.openFragmentKatalog();
    }

    public void closeSmena(String sums) {

        // sums is read as "cash,card" in kopecks, and the card part may be the text "null" when no
        // card figure was entered. Text with no second part throws ArrayIndexOutOfBoundsException
        // at stringList[1].
        String[] stringList = sums.split(",");
        Integer sumNal=0, sumBeznal=0, raznicaBeznal=0, raznica=0;
        sumNal = Integer.valueOf(stringList[0]);
        sumBeznal = 0;
        if (!stringList[1].equals("null")){
            sumBeznal = Integer.valueOf(stringList[1]);
            // When a card figure is given and differs from the recorded card total, the difference
            // goes into the closing entry and the shift's card total is replaced by the entered
            // figure.
            if (ma.smena.getSumBeznal() != sumBeznal) {
                raznicaBeznal = sumBeznal - ma.smena.getSumBeznal(); //расчитываем разницу
                ma.smena.setSumBeznal(sumBeznal);
            }
        }

        String dateTime = DateUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
        ma.smena.setCloseDate(dateTime);
        raznica = 0;
        // Cash is handled the same way. With a recorded 80000 and an entered 79500, raznica is
        // -500 and the closing sum becomes 79500.
        if (ma.smena.getCloseSumma() != sumNal) {
            raznica = sumNal - ma.smena.getCloseSumma(); //расчитываем разницу
            ma.smena.setCloseSumma(sumNal);
        }
        // The shift is saved with its close date before the Kassa entry. The numerator is saved
        // without changes here, so the shift number stays the same until the next openSmena
        // increments it.
        ma.smena.saveToBase(ctx);
        ma.numerator.saveToBase(ctx);

        Kassa kassa = new Kassa();
        kassa.setTip(5);
        kassa.setComment("смена закрыта");
        kassa.setSmena(ma.numerator.getSmena());
        kassa.setDate(dateTime);
        // Unlike the opening entry, the closing entry is numbered one past the current check
        // counter.
        kassa.setNum(ma.numerator.getNumCheck() + 1);
        kassa.setNumDok(" ");
        kassa.setSumNal(raznica);
        kassa.setSumSkidka(0);
        kassa.setSumKredit(0);

        kassa.setSumBeznal(raznicaBeznal);
        kassa.setIdKontragent(ma.numerator.getKassirId());
        kassa.saveToBase(ctx);

        // The Z report runs on a background thread, so the report printing and the view refresh
        // below do not wait for it.
        if (kkmPresent) makeZ();

        // Setting the flag first makes this single report include the closing cash row.
        printCloseSumma = true;
        printSmena();
        reloadView();
        onButtonPressed("smena close");
    }

    /**
     * Must run after onCreateView, since it writes to the bound views. Unlike onCreate, it decides
     * whether the shift is open from the close date alone.
     */
    public void reloadView() {

        // пересчитать данные смены
        ma.smena = Smena.recalcSmena(ma.numerator.getSmena(), ctx);

        if (ma.smena.getCloseDate().equals("0")) {
            ma.smenaOpen = true;
            btSmenaOpen.setText("Закрыть");
            tvDateClose.setText(" открыта ");
        } else {
            ma.smenaOpen = false;
            btSmenaOpen.setText("Открыть");
            tvDateClose.setText("по: "+ma.smena.getCloseDate());
        }

        // Reloaded because a newly opened shift may belong to a different cashier than the one
        // shown before.
        kassir = new Personal().getFromBase(ma.smena.getIdKassir(), ctx);


        tvNumSmena.setText("смена: " + ma.smena.getNumSmena().toString());
        tvDateOpen.setText("с: "+ma.smena.getOpenDate());
        tvKassir.setText(kassir.getLastName());
        tvSumOpen.setText(String.format("%d.%02d", ma.smena.getOpenSumma()/100, ma.smena.getOpenSumma()%100));
        tvSumClose.setText(String.format("%d.%02d", ma.smena.getCloseSumma()/100, ma.smena.getCloseSumma()%100));
        tvColKassa.setText(ma.smena.getColKassa().toString());
        tvSumKassa.setText(String.format("%d.%02d", ma.smena.getSumKassa()/100, ma.smena.getSumKassa()%100));
        tvColBeznal.setText(ma.smena.getColBeznal().toString());
        tvSumBeznal.setText(String.format("%d.%02d", ma.smena.getSumBeznal()/100, ma.smena.getSumBeznal()%100));
        tvColSkidka.setText(ma.smena.getColSkidka().toString());
        tvSumSkidka.setText(String.format("%d.%02d", ma.smena.getSumSkidka()/100, ma.smena.getSumSkidka()%100));
        tvColVnesen.setText(ma.smena.getColVnes().toString());
        tvSumVnesen.setText(String.format("%d.%02d", ma.smena.getSumVnes()/100, ma.smena.getSumVnes()%100));
        tvColInkas.setText(ma.smena.getColViplat().toString());
        tvSumInkas.setText(String.format("%d.%02d", ma.smena.getSumViplat()/100, ma.smena.getSumViplat()%100));
        tvColRashod.setText(ma.smena.getColRashod().toString());
        tvSumRashod.setText(String.format("%d.%02d", ma.smena.getSumRashod()/100, ma.smena.getSumRashod()%100));
        tvColVozvrat.setText(ma.smena.getColKassaBack().toString());
        tvSumVozvrat.setText(String.format("%d.%02d", ma.smena.getSumKassaBack()/100, ma.smena.getSumKassaBack()%100));
        tvColInetOrders.setText(ma.smena.getColInternetOrders().toString());
        tvColOrders.setText(ma.smena.getColOrders().toString());
        tvColKredit.setText(ma.smena.getColKredit().toString());
        tvSumKredit.setText(String.format("%d.%02d", ma.smena.getSumKredit()/100, ma.smena.getSumKredit()%100));

    }

    /**
     * Forwards a command string to the host. The strings sent in this file are "open amount open",
     * "open amount smena", "back", "smena open" and "smena close".
     */
    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    public void showAlertOpenOrders(){
        // The dialog's single button only dismisses it; the shift stays open until the Close
        // button is pressed again with no open orders.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle("Закройте открытые заказы")
                .setMessage("перед закрытием смены необходимо закрыть открытые заказы")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.create().show();
    }

    /*** ПЕЧАТЬ СМЕНЫ */
    private void printSmena() {
        // Builds the shift report as a command list for the receipt printer and hands it to the
        // host's queue; with no printer present nothing happens. A line defaults to 48 characters,
        // split as 36 for label and count and 12 for the sum. Printers reporting a width of 42 or
        // less use 32, 23 and 9 with shorter rule and header strings.
        if (ma.printerPresent) {
            Integer w = 48, w1 = 36, w2 = 12;
            String line="------------------------------------------------\n";
            String header=" Параметр                Количество       Сумма \n";
            printer = new Printer();
            printer.getFromBase(cafe.getPrinter(), ctx);
            printer.clearCommandList();
            printer.setFont(0);
            if (printer.getWith() <= 42) {
                w = 32;
                w1 = 23;
                w2 = 9;
                line="--------------------------------\n";
                header=" Параметр     Количество  Сумма \n";
            }

            printer.addText("ОТЧЕТ ЗА СМЕНУ #" + ma.smena.getNumSmena().toString() + "\n", 0, "center");
            printer.addText("Открыта: " + ma.smena.getOpenDate() + "\n", 0, "left");
            // An unset close date is left off the report.
            if (!ma.smena.getCloseDate().equals("0"))
            printer.addText("Закрыта: " + ma.smena.getCloseDate() + "\n", 0, "left");
            printer.addText(line, 0, "center");
            printer.addText("Кассир: " + kassir.getLastName()+"\n", 0, "right");
            printer.addText(line, 0, "center");
            printer.addText(header, 0, "center");
            printer.addText(line, 0, "center");
            String s1, s2, s3, s4, s5, s6, s7, s8, s9 = "", s10 = "",s11="",s12="";
            s1 = String.format("%d.%02d", ma.smena.getOpenSumma()/100, ma.smena.getOpenSumma()%100);
            s2 = ma.smena.getColKassa().toString();
            s3 = String.format("%d.%02d", ma.smena.getSumKassa()/100, ma.smena.getSumKassa()%100);
            s4 = ma.smena.getColBeznal().toString();
            s5 = String.format("%d.%02d", ma.smena.getSumBeznal()/100, ma.smena.getSumBeznal()%100);
            s6 = ma.smena.getColKredit().toString();
            s7 = String.format("%d.%02d", ma.smena.getSumKredit()/100, ma.smena.getSumKredit()%100);
            s8 = ma.smena.getColSkidka().toString();
            s9 = String.format("%d.%02d", ma.smena.getSumSkidka()/100, ma.smena.getSumSkidka()%100);
            s10 = ma.smena.getColVnes().toString();
            s11 = String.format("%d.%02d", ma.smena.getSumVnes()/100, ma.smena.getSumVnes()%100);
            s12 = ma.smena.getColViplat().toString();
            String s13 = String.format("%d.%02d", ma.smena.getSumViplat()/100, ma.smena.getSumViplat()%100);
            String s14 = ma.smena.getColRashod().toString();
            String s15 = String.format("%d.%02d", ma.smena.getSumRashod()/100, ma.smena.getSumRashod()%100);
            String s16 = ma.smena.getColKassaBack().toString();
            String s17 = String.format("%d.%02d", ma.smena.getSumKassaBack()/100, ma.smena.getSumKassaBack()%100);
            String s18 = ma.smena.getColInternetOrders().toString();
            String s19 = ma.smena.getColOrders().toString();
            String s20 = String.format("%d.%02d", ma.smena.getCloseSumma()/100, ma.smena.getCloseSumma()%100);
            String row;
            // Single-value rows pad across the full width w. Two-value rows pad the label and
            // count out to w1, then right-align the sum within w2.
            row="сумма при открытии"+ probelCheck("сумма при открытии"+s1, w) + s1 + "\n" ;
            printer.addText(row, 0, "left");
            row="продажи касса"+ probelCheck("продажи касса"+s2, w1) +s2 + probelCheck(s3, w2) + s3 + "\n";
            printer.addText(row, 0, "left");
            row="продажи картой"+ probelCheck("продажи картой"+s4, w1) + s4 + probelCheck(s5, w2) + s5 + "\n";
            printer.addText(row, 0, "left");
            row="продажи в кредит"+ probelCheck("продажи в кредит"+s6, w1) + s6 + probelCheck(s7, w2) + s7 + "\n";
            printer.addText(row, 0, "left");
            row="предоставлены скидки"+ probelCheck("предоставлены скидки"+s8, w1) + s8 + probelCheck(s9, w2) + s9 + "\n";
            printer.addText(row, 0, "left");
            // Worked example: "внесение" plus a count "3" is 9 characters, so 27 spaces follow the
            // label and the count ends at column 36. A sum "150.00" then gets 6 spaces to fill w2
            // of 12, for 48 characters in all.
            row="внесение"+ probelCheck("внесение"+s10, w1) + s10 + probelCheck(s11, w2) + s11 + "\n";
            printer.addText(row, 0, "left");
            row="инкассации"+ probelCheck("инкассации"+s12, w1) + s12 + probelCheck(s13, w2) + s13 + "\n";
            printer.addText(row, 0, "left");
            row="выплаты"+ probelCheck("выплаты"+s14, w1) + s14 + probelCheck(s15, w2) + s15 + "\n";
            printer.addText(row, 0, "left");
            row="возвраты"+ probelCheck("возвраты"+s16, w1) + s16 + probelCheck(s17, w2) + s17 + "\n";
            printer.addText(row, 0, "left");
            row="количество заказов интернет"+ probelCheck("количество заказов интернет"+s18, w1) + s18 +"\n";
            printer.addText(row, 0, "left");
            row="количество местных заказов"+ probelCheck("количество местных заказов"+s19, w1) + s19+"\n";
            printer.addText(row, 0, "left");
            // The flag is cleared as soon as the closing row is added, so only the report started
            // by closeSmena carries it.
            if (printCloseSumma) {
                printCloseSumma=false;
                row="сумма при закрытии"+ probelCheck("сумма при закрытии"+s20, w) + s20 + "\n";
                printer.addText(row, 0, "left");
            }

            printer.addText(line, 0, "center");
            printer.addPrintCut();
            ma.addPrinter(printer);
        }
    }

    /**
     * Returns the padding that right-aligns text within width. It gives width minus length spaces
     * when str is shorter, and a single space otherwise, so an overlong row keeps a gap but
     * overflows its column. For length 9 and width 36, the loop adds 26 spaces to the initial one,
     * giving 27.
     */
    private String probelCheck(String str, Integer width) {
        Integer ii = str.length();
        String p = " ";
        if (ii < width) {
            ii = width - ii;
            for (int i = 1; i < ii; i++) p += " ";
        }
        return p;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener interface; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }

    /***  ОБРАБОТКА КОМАНД ККМ  */
    public void openShift(final Integer sum_cash) {

        // Does nothing when kkmPresent is false. Otherwise each call starts a new thread, so
        // callers return at once and failures surface only through the host's error alerts. The
        // cashier's own INN is sent unless it is the text "None", in which case the cafe's INN is
        // used.
        if (kkmPresent)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CashCheck check = new CashCheck();
                    check.CashierName = ma.numerator.getKassirLastName();
                    if (!ma.personalInfo.getInn().equals("None"))
                        check.CashierVATIN = ma.personalInfo.getInn();
                    else check.CashierVATIN = cafe.getInn();
                    // Kopecks become rubles for the driver; for example, 52000 becomes 520.0.
                    check.Cash = sum_cash.doubleValue() / 100.;
                    // The Atol driver takes precedence. The Obnolor printer is used only when no
                    // Atol handle exists.
                    if (fptr != null) {
                        // A failed Atol shift opening shows an error but does not stop the
                        // cash-in, which still runs for a positive amount. A zero opening sum
                        // skips the cash-in.
                        if (!ma.atolPrinter.openShift(fptr, check)) ma.showAlertErrorKKM();
                        if (sum_cash > 0)
                            ma.atolPrinter.cashIncom(fptr, check);

                    } else if (obnolor != null) {
                        try {
                            ma.obnolorPrinter.connect(obnolor);
                            ma.obnolorPrinter.openShift(obnolor, check);
                            if (sum_cash > 0)
                                ma.obnolorPrinter.cashIncom(obnolor, check);
                            // Disconnect is skipped if any earlier step throws. Errors here are
                            // shown to the user as well as logged, as in makeZ.
                            ma.obnolorPrinter.disconnect(obnolor);
                        } catch (Exception e) {
                            ma.showAlertErrorKKMText(e.toString());
                            e.printStackTrace();
                        }

                    }
                }
            }).start();

    }

    public void makeZ() {

        // Uses the same background-thread and INN rules as openShift, but asks the register for a
        // Z report instead.
        if (kkmPresent)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CashCheck check = new CashCheck();
                    check.CashierName = ma.numerator.getKassirLastName();
                    if (!ma.personalInfo.getInn().equals("None"))
                        check.CashierVATIN = ma.personalInfo.getInn();
                    else check.CashierVATIN = cafe.getInn();
                    if (fptr != null) {
                        // After the Z report, the Atol path sets the register's time and then
                        // closes the driver handle.
                        ma.atolPrinter.makeZ(fptr, check);
                        ma.atolPrinter.setTime(fptr);
                        fptr.close();
                    } else if (obnolor != null) {
                        try {
                            ma.obnolorPrinter.connect(obnolor);
                            ma.obnolorPrinter.makeZ(obnolor, check);
                            ma.obnolorPrinter.disconnect(obnolor);
                        } catch (Exception e) {
                            // Obnolor failures during the Z report are shown to the user as well as
                            // logged.
                            ma.showAlertErrorKKMText(e.toString());
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
    }

}
