/*
 * Runs the checkout screen, where a check is split between the client's bonus, cash and card, and
 * a digit keypad types into whichever amount field is active. onCreate copies the check total from
 * MainActivity and zeroes the shared payment fields there. Every keypad, field or switch tap then
 * updates the local text and mode state and calls calcSummaOperation, which writes the cash, card,
 * bonus, change and rounding amounts back into MainActivity and refreshes the labels. Enter,
 * allowed only when change is not negative, does one of three things: it starts a card session
 * with a dialog, asks whether an SBP QR payment succeeded, or calls basketFragment.makePayment
 * directly. twoCanPay finishes the card path once waitTerminalAnswer is set. Navigation goes
 * through the host, which must implement OnFragmentInteractionListener.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.entities.TransactionItem;

public class PaymentFragment extends Fragment {
    private MainActivity mainActivity;
    private BasketFragment basketFragment;
    private Context context;
    private Button num0, num1, num2, num3, num4, num5, num6, num7, num8, num9, btDel, btEnter, btBack;
    private Switch swPay, swSBP;
    private TextView etNal, etKarta,tvSdacha,tvBonus;
    private LinearLayout linBonus;
    /**
     * Digits typed for cash and card, in whole rubles; calcSummaOperation reads the cash amount
     * from the cash label text rather than from sumNal.
     */
    private String sumNal, sumKarta;
    /**
     * tipOperation is 0 for cash only, 1 for card only and 2 for mixed; activText picks the field
     * the keypad writes to, 0 for cash and 1 for card.
     */
    private Integer tipOperation, activText;

    //       sumCheck - сумма чека в копейках 12511
//       sumToPayRub - сумма чека в рублях 125 руб
//       sumToPayCop - остаток чека в коп 11
    private Integer sumCheck, sumToPayRub, sumToPayCop;
    private Klient klient;
    /**
     * Card payment parameters built on Enter and handed to PaymentDialog.
     */
    private PaymentContext paymentContext;

    public PaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity or this cast fails; the check total, the basket fragment
        // and the shared payment fields are all read from it.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        tipOperation=0;
        sumKarta="";
        sumNal="";
        activText=0;
        basketFragment=mainActivity.basketFragment;
        // Divides MainActivity's sumCheck by ten and rounds, e.g. 125110 becomes 12511.
        sumCheck = (int) Math.round(mainActivity.sumCheck/10.);
        if (sumCheck==null) sumCheck=0;
        // Splits the kopecks into whole rubles and the remainder: 12511 gives 125 and 11.
        sumToPayRub=sumCheck/100;
        sumToPayCop=sumCheck%100;
        // Resets the shared amounts that calcSummaOperation and makePayment later use; change
        // starts at minus the check rubles, so for any check of a ruble or more Enter does nothing
        // until something pays it.
        mainActivity.intNal=0;
        mainActivity.intBonus=0;
        mainActivity.intBeznal=0;
        mainActivity.intSdacha=-sumToPayRub;
        mainActivity.intVnes=0;
        mainActivity.intOkrugl=0;
        klient=basketFragment.klient;
        mainActivity.isSBP = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_payment, container, false);
        etNal=view.findViewById(R.id.tvNal);
        etNal.setBackgroundColor(getResources().getColor(R.color.payBack));
        etKarta=view.findViewById(R.id.tvKarta);
        tvSdacha=view.findViewById(R.id.tvSdacha);
        tvBonus=view.findViewById(R.id.tvBonus);
        linBonus=view.findViewById(R.id.linBonus);
        // The bonus row appears only for a client with kid above zero and a balance of at least 1,
        // shown as rubles and kopecks, e.g. 1050 as 10.50.
        if (basketFragment.klient.getKid()>0&&basketFragment.klient.getBonus()>=1) {
            linBonus.setVisibility(View.VISIBLE);
            tvBonus.setText(String.format("%d.%02d",basketFragment.klient.getBonus()/100,basketFragment.klient.getBonus()%100));
        }
        else {
            linBonus.setVisibility(View.GONE);
        }
        num0=view.findViewById(R.id.button0);
        num1=view.findViewById(R.id.button1);
        num2=view.findViewById(R.id.button2);
        num3=view.findViewById(R.id.button3);
        num4=view.findViewById(R.id.button4);
        num5=view.findViewById(R.id.button5);
        num6=view.findViewById(R.id.button6);
        num7=view.findViewById(R.id.button7);
        num8=view.findViewById(R.id.button8);
        num9=view.findViewById(R.id.button9);
        btDel=view.findViewById(R.id.buttonDel);
        btEnter=view.findViewById(R.id.buttonEnter);
        btBack=view.findViewById(R.id.buttonBack);
        swPay=view.findViewById(R.id.swNalBeznal);
        swSBP = view.findViewById(R.id.swSBP);
        // SBP starts off and locked; only the card field and mixed mode make it clickable.
        swSBP.setChecked(mainActivity.isSBP);
        swSBP.setClickable(false);

        // Before any input, change shows the whole rubles still owed as a negative value, e.g.
        // -125.00.
        tvSdacha.setText(String.format("%d.%02d",
                -sumToPayRub,0));
        tvSdacha.setBackgroundColor(getResources().getColor(R.color.sdachaBad));

        //Переключение на наличные
        etNal.setOnClickListener(v -> {
            // Selecting cash turns SBP off and locks its switch. Outside mixed mode it clears both
            // fields and returns to cash only; in mixed mode it only moves the keypad to the cash
            // field and keeps the typed amounts.
            btEnter.setClickable(true);
            mainActivity.isSBP = false;
            swSBP.setChecked(false);
            swSBP.setClickable(false);
            if (tipOperation<2) {
                etNal.setBackgroundColor(getResources().getColor(R.color.payBack));
                etKarta.setBackgroundColor(getResources().getColor(R.color.menuBack));
                sumNal = "";
                sumKarta = "";
                etNal.setText(sumNal);
                etKarta.setText(sumKarta);
                tipOperation = 0;
                activText = 0;
            }
            else
            {
                etNal.setBackgroundColor(getResources().getColor(R.color.payBack));
                etKarta.setBackgroundColor(getResources().getColor(R.color.payBack2));
                activText = 0;
            }
            calcSummaOperation();

        });

        // Оплата бонусами
        tvBonus.setOnClickListener(v -> {
            // The bonus applied is capped at the check: a balance of 20000 on a check of 12511
            // applies 12511.
            tvBonus.setBackgroundColor(getResources().getColor(R.color.sdachaGood));
            if (basketFragment.klient.getBonus()>=sumCheck)
                mainActivity.intBonus=sumCheck;
            else
                mainActivity.intBonus=basketFragment.klient.getBonus();
            calcSummaOperation();
        });

        // Переключение на Безнал
        etKarta.setOnClickListener(v -> {
            // Selecting card unlocks SBP. Checking that switch sets isSBP and has MainActivity
            // create a QR code; unchecking it clears isSBP. Outside mixed mode the card field
            // takes the full check and the cash field is cleared.
            btEnter.setClickable(true);
            mainActivity.isSBP = false;
            swSBP.setChecked(false);
            swSBP.setClickable(true);
            swSBP.setOnClickListener(vi -> {
                mainActivity.isSBP = swSBP.isChecked();
                if (mainActivity.isSBP){
                mainActivity.createQR();
                }
            });

            if (tipOperation<2) {
                etNal.setBackgroundColor(getResources().getColor(R.color.menuBack));
                etKarta.setBackgroundColor(getResources().getColor(R.color.sdachaGood));
                sumKarta = String.valueOf(sumToPayRub);
                etKarta.setText(String.format("%d.%02d",sumToPayRub,sumToPayCop));

                sumNal = "";
                etNal.setText(sumNal);
                tipOperation = 1;
                activText = 1;
            }
            else
            {
                etNal.setBackgroundColor(getResources().getColor(R.color.payBack2));
                etKarta.setBackgroundColor(getResources().getColor(R.color.sdachaGood));
                activText = 1;
            }
            calcSummaOperation();
        });

        // Переключение типа оплаты
        swPay.setOnClickListener(v -> {
            // Turning mixed mode on converts the typed cash rubles to kopecks and, if they fall
            // short of the check, puts the remainder on the card. For example, 50 typed on 12511
            // gives cash 5000 and card 7511; calcSummaOperation then recomputes both. Turning it
            // off returns to a cleared cash-only state with SBP locked.
            if (((Switch) v).isChecked()) {
                tipOperation=2;
                etNal.setBackgroundColor(getResources().getColor(R.color.payBack));
                etKarta.setBackgroundColor(getResources().getColor(R.color.sdachaGood));
                if (this.sumNal.length()>0) {
                    mainActivity.intNal=Integer.valueOf(sumNal)*100;
                    if (mainActivity.intNal<sumCheck) {
                        mainActivity.intBeznal = sumCheck- mainActivity.intNal;
                        sumKarta =String.format("%d",mainActivity.intBeznal/100);
                        etKarta.setText(String.format("%d.%02d",mainActivity.intBeznal/100, mainActivity.intBeznal%100));
                        mainActivity.isSBP = false;
                        swSBP.setChecked(false);
                        swSBP.setClickable(true);
                        swSBP.setOnClickListener(vi -> {
                            mainActivity.isSBP = swSBP.isChecked();
                            if (mainActivity.isSBP){
                                mainActivity.createQR();
                            }
                        });
                    }
                }
                activText = 0;
            } else {
                tipOperation=0;
                etNal.setBackgroundColor(getResources().getColor(R.color.payBack));
                etKarta.setBackgroundColor(getResources().getColor(R.color.menuBack));
                sumNal = "";
                sumKarta = "";
                etNal.setText(sumNal);
                etKarta.setText(sumKarta);
                tvSdacha.setText("");
                activText = 0;
                mainActivity.isSBP = false;
                swSBP.setChecked(false);
                swSBP.setClickable(false);
            }
            calcSummaOperation();
        });

        // Each digit key sends its own label text to inputSumma.
        num0.setOnClickListener(e-> inputSumma(num0.getText().toString()));
        num1.setOnClickListener(e-> inputSumma(num1.getText().toString()));
        num2.setOnClickListener(e-> inputSumma(num2.getText().toString()));
        num3.setOnClickListener(e-> inputSumma(num3.getText().toString()));
        num4.setOnClickListener(e-> inputSumma(num4.getText().toString()));
        num5.setOnClickListener(e-> inputSumma(num5.getText().toString()));
        num6.setOnClickListener(e-> inputSumma(num6.getText().toString()));
        num7.setOnClickListener(e-> inputSumma(num7.getText().toString()));
        num8.setOnClickListener(e-> inputSumma(num8.getText().toString()));
        num9.setOnClickListener(e-> inputSumma(num9.getText().toString()));
        // Delete trims the last cash digit or, in mixed mode, the last card digit; when one card
        // digit remains, the card field is cleared. In card-only mode with the card field active,
        // it changes nothing before the recalculation.
        btDel.setOnClickListener(v -> {
            if (activText==0) {
                if (this.sumNal.length() > 0) {
                    sumNal = this.sumNal.substring(0, sumNal.length() - 1);
                    etNal.setText(sumNal);
                } else sumNal = "";
            } else
            {
                if (tipOperation==2) {
                    if (this.sumKarta.length()>1) {
                        sumKarta=sumKarta.substring(0, sumKarta.length() - 1);
                        etKarta.setText(String.format("%d.%02d",Integer.valueOf(sumKarta), sumToPayCop));
                    }
                    else
                    {
                        sumKarta="";
                        etKarta.setText("");
                    }
                }
            }
            calcSummaOperation();
        });

        // Подтверждение оплаты
        btEnter.setOnClickListener(v -> {
            // Nothing happens while change is negative. Enter disables itself first, so repeated
            // taps are ignored until cash or card is selected again.
            if (mainActivity.intSdacha>=0) {
                btEnter.setClickable(false);
                // The terminal path runs only when set2can is on, some amount is on card and SBP
                // is off; otherwise card amounts go straight to makePayment, like cash.
                if (mainActivity.set2can&&mainActivity.intBeznal>0 &&!mainActivity.isSBP) {
                    paymentContext = new PaymentContext();
                    paymentContext.setMethod(PaymentController.PaymentMethod.CARD);
                    // The payment context takes rubles as a double: 7511 kopecks becomes 75.11.
                    Double amountRub = mainActivity.intBeznal.doubleValue()/100.;
                    paymentContext.setAmount(amountRub); // Передаем сумму безнала
                    paymentContext.setCurrency(MainActivity.CURRENCY);
                    String description = "Заказ " + mainActivity.order.getOrder() + " " + mainActivity.cafeInfo.getNamecafe();
                    paymentContext.setDescription(description); // Формируем описание транзакции
                    paymentContext.setDeferred(false); //Одностадийный

                    // A failed session start is only printed; the dialog is still shown and the
                    // fragment still waits for an answer.
                    try {
                        mainActivity.paymentController.initPaymentSession();
                    } catch (PaymentControllerException e) {
                        e.printStackTrace();
                    }

                    // Arms twoCanPay so it records the next terminal result.
                    mainActivity.waitTerminalAnswer = true;
                    showPaymentDialog(paymentContext);
                }
                else {
                    // SBP payments are recorded only after the user confirms in a dialog that the
                    // QR payment went through.
                    if (mainActivity.isSBP){
                        showAlertPaymentEnd();
                    }
                    else {
                        // Switches back to the basket, then records the payment with all shared
                        // amounts and the client id.
                        onButtonPressed("basket");
                        basketFragment.makePayment(1, mainActivity.intBonus, mainActivity.intNal, mainActivity.intBeznal, mainActivity.intVnes
                                , mainActivity.intSdacha, mainActivity.intOkrugl, "оплата", basketFragment.klient.getKid());
                    }
                }
            }
        });

        // Кнопка Назад из оплаты в корзину
        btBack.setOnClickListener(v -> onButtonPressed("back"));
        return view;
    }

    /**
     * Yes records an SBP payment and returns to the basket; No only closes the dialog, and Enter
     * stays disabled until a payment field is tapped.
     */
    private void showAlertPaymentEnd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Оплата QR")
                .setMessage("Оплата завершена успешно?")
                .setCancelable(true)
                .setPositiveButton("Да",
                        (dialog, id) ->  {
                            onButtonPressed("basket");
                            basketFragment.makePayment(1, mainActivity.intBonus, mainActivity.intNal, mainActivity.intBeznal, mainActivity.intVnes
                                    , mainActivity.intSdacha, mainActivity.intOkrugl, "оплата СБП", basketFragment.klient.getKid());
                            }
                )
                .setNegativeButton("Нет",
                        (dialog, id) -> {
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //Обработчик ответа от платёжного терминала
    public void twoCanPay(TransactionItem transactionItem) {
        // Acts only while a terminal answer is awaited and clears the flag first, so a repeated
        // callback records nothing; the transaction item is kept on MainActivity before the
        // payment is recorded.
        if (mainActivity.waitTerminalAnswer) {
            mainActivity.waitTerminalAnswer = false;
            mainActivity.transactionItem = transactionItem;
            onButtonPressed("basket");
            basketFragment.makePayment(1, mainActivity.intBonus, mainActivity.intNal, mainActivity.intBeznal, mainActivity.intVnes
                    , mainActivity.intSdacha, mainActivity.intOkrugl, "оплата", basketFragment.klient.getKid());
        }
    }

    // Ввод суммы, проверка что бы сумма по карте не превышала сумму чека
    public void inputSumma(String number) {
        // Looks the fields up again from the current view, so the view must exist when a key is
        // pressed.
        View view=getView();
        etNal=view.findViewById(R.id.tvNal);
        etKarta=view.findViewById(R.id.tvKarta);
        if (activText==0) {
            // The first cash character cannot be 0 or a dot, so no leading zero is stored; after
            // that, eight characters are kept at most and further digits are dropped.
            if (sumNal.length()==0) {
                if (!number.equals("0")&&!number.equals("."))
                { sumNal = sumNal + number;
                    etNal.setText(sumNal); }
            }
            else
            {
                if (sumNal.length() < 8) {
                    sumNal = sumNal + number;
                    etNal.setText(sumNal);
                }
            }
            calcSummaOperation();
        } else {
            // Card digits are taken only in mixed mode and capped at the check rubles: typing 12
            // then 9 on a 125-ruble check gives 129, which is cut to 125. The label reuses the
            // check's kopecks.
            if (tipOperation==2) {
                sumKarta=sumKarta+number;
                if (Integer.valueOf(sumKarta)>sumToPayRub)
                {
                    sumKarta=String.valueOf(sumToPayRub);
                }
                etKarta.setText(String.format("%d.%02d",Integer.valueOf(sumKarta), sumToPayCop));
                calcSummaOperation();
            }
        }
    }

    private void calcSummaOperation() {

        // Recomputes from scratch: change starts at minus the check rubles, and the cash entered
        // is read as whole rubles from the cash label, with empty meaning zero.
        mainActivity.intSdacha=-sumToPayRub;
        int lenEtNal = etNal.getText().toString().length();
        if (lenEtNal>0) {
            mainActivity.intVnes=Integer.valueOf(etNal.getText().toString());
        }
        else
        {
            mainActivity.intVnes=0;
        }

        // Cash and card are zeroed, so any branch that does not set them leaves them at zero.
        mainActivity.intNal=0;
        mainActivity.intBeznal=0;

        // Оплата наличными
        if (tipOperation==0)
        {
            // Cash mode. Cash pays the whole rubles of what the bonus leaves and its kopecks are
            // the rounding. With check 12511, bonus 1050 and 200 entered: 11461 left, cash 114,
            // change 200-114=86, rounding 61.
            mainActivity.intNal=(sumCheck-mainActivity.intBonus)/100;
            mainActivity.intSdacha=mainActivity.intVnes-mainActivity.intNal;
            mainActivity.intOkrugl=(sumCheck-mainActivity.intBonus)%100;
        }
        // Безналичная оплата
        else if (tipOperation==1)
        {
            // Card only: the card pays everything the bonus leaves, in kopecks, with no change or
            // rounding; 12511 less a 1050 bonus is 11461.
            mainActivity.intSdacha=0;
            mainActivity.intBeznal=sumCheck-mainActivity.intBonus;
            mainActivity.intOkrugl=0;
        }
        // Смешанная оплата: наличные и безнал
        else if (tipOperation==2&& mainActivity.intBonus <sumCheck)
        {
            // Card covers what bonus and cash leave, in kopecks. With check 12511, no bonus and 50
            // cash: card 7511, cash (12511-7511)/100=50, change 50-50=0. If cash and bonus already
            // cover the check, the card stays at the zero set above and cash pays as in cash mode,
            // its kopecks the rounding: with 200 cash, cash 125, change 75, rounding 11.
            if (sumCheck- mainActivity.intBonus - mainActivity.intVnes*100 >0){
                mainActivity.intBeznal=sumCheck- mainActivity.intBonus - mainActivity.intVnes*100;

                    mainActivity.intNal = (sumCheck - mainActivity.intBeznal - mainActivity.intBonus) / 100;

            } else mainActivity.intNal=(sumCheck-mainActivity.intBonus)/100;
            mainActivity.intSdacha=mainActivity.intVnes-mainActivity.intNal;
            mainActivity.intOkrugl=(sumCheck-mainActivity.intBonus-mainActivity.intBeznal)%100;
        }

        // Once a bonus is applied, its label shows only the whole rubles used, e.g. 1050 as 10.
        if (mainActivity.intBonus>0) {
            tvBonus.setText(String.valueOf(mainActivity.intBonus / 100));
        }

        // Shows the card rubles, a comma, then the card's own kopecks, e.g. 7511 shows as "75,11"
        // and 7005 as "70,05".
        if (mainActivity.intBeznal>0)
            etKarta.setText(String.format("%d,%02d", mainActivity.intBeznal/100, mainActivity.intBeznal%100));
        else
            etKarta.setText("");

        // Change is in whole rubles: zero shows blank, a positive amount shows in the good color,
        // and a negative amount, still owed, shows in the bad color.
        if (mainActivity.intSdacha==0) {
            tvSdacha.setBackgroundColor(getResources().getColor(R.color.menuBack));
            tvSdacha.setText("");
        }
        else if (mainActivity.intSdacha>0){
           tvSdacha.setBackgroundColor(getResources().getColor(R.color.sdachaGood));
           tvSdacha.setText(mainActivity.intSdacha.toString());
           }
        else {
            tvSdacha.setBackgroundColor(getResources().getColor(R.color.sdachaBad));
            tvSdacha.setText(mainActivity.intSdacha.toString());
        }
    }

    //Окно ожидания безналичной оплаты
    private void showPaymentDialog(PaymentContext paymentContext) {
        // The dialog receives the activity, the payment context and this fragment.
        this.paymentContext = paymentContext;
        PaymentDialog paymentDialog = new PaymentDialog(mainActivity, paymentContext, this);
        paymentDialog.show();
    }

    //переключение фрагментов
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String command);
    }

    private OnFragmentInteractionListener mListener;

    /**
     * Forwards commands such as basket and back to the host; between onDetach and the next
     * onAttach it does nothing.
     */
    public void onButtonPressed(String command) {
        if (mListener != null) {
            mListener.onFragmentInteraction(command);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws a RuntimeException.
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
}
