/*
 * A keypad dialog for entering a money amount for the host MainActivity. The activity's amountFrag
 * field picks the mode ("sumnal", "beznal" or "sumopen"), which sets the prompt and whether a
 * decimal comma is accepted. Key presses build inputText, capped at 8 characters. Enter turns the
 * text into hundredths without a separator, stores it in mainActivity.inputText, and then notifies
 * the listener with "amount edited". The host must be a MainActivity that implements
 * OnFragmentInteractionListener.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class AmountFragment extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach, so callbacks after detach are dropped.
     */
    private OnFragmentInteractionListener mListener;
    private TextView tvAmount;
    /**
     * The raw typed text shown in tvAmount; it holds a comma only in "beznal" mode.
     */
    private String inputText;
    private TextView tvNameCol;
    private MainActivity mainActivity;
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts without a check, so a host other than MainActivity fails here; onCreateView
        // depends on this field being set.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        // Each new dialog instance starts with empty input.
        inputText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //убираем заголовок
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = inflater.inflate(R.layout.fragment_amount, container, false);
        tvAmount = v.findViewById(R.id.tvAmount);
        tvNameCol = v.findViewById(R.id.tvNameCol);
        // A mode other than the three listed leaves the layout's default prompt text.
        if (mainActivity.amountFrag.equals("sumnal")) tvNameCol.setText("введите сумму в кассе");
        else if (mainActivity.amountFrag.equals("beznal")) tvNameCol.setText("введите сумму безнала");
        else if (mainActivity.amountFrag.equals("sumopen"))
            tvNameCol.setText("введите сумму в кассе");

        showText();
        Button button0 = v.findViewById(R.id.button0);
        // Each digit key sends its own label text, so the layout's labels decide which character
        // is appended.
        button0.setOnClickListener(view -> {
            inputSumma(button0.getText().toString());
        });
        Button button1 = v.findViewById(R.id.button1);
        button1.setOnClickListener(view -> {
            inputSumma(button1.getText().toString());
        });
        Button button2 = v.findViewById(R.id.button2);
        button2.setOnClickListener(view -> {
            inputSumma(button2.getText().toString());
        });
        Button button3 = v.findViewById(R.id.button3);
        button3.setOnClickListener(view -> {
            inputSumma(button3.getText().toString());
        });
        Button button4 = v.findViewById(R.id.button4);
        button4.setOnClickListener(view -> {
            inputSumma(button4.getText().toString());
        });
        Button button5 = v.findViewById(R.id.button5);
        button5.setOnClickListener(view -> {
            inputSumma(button5.getText().toString());
        });
        Button button6 = v.findViewById(R.id.button6);
        button6.setOnClickListener(view -> {
            inputSumma(button6.getText().toString());
        });
        Button button7 = v.findViewById(R.id.button7);
        button7.setOnClickListener(view -> {
            inputSumma(button7.getText().toString());
        });
        Button button8 = v.findViewById(R.id.button8);
        button8.setOnClickListener(view -> {
            inputSumma(button8.getText().toString());
        });
        Button button9 = v.findViewById(R.id.button9);
        button9.setOnClickListener(view -> {
            inputSumma(button9.getText().toString());
        });
        // inputSumma accepts a "," from this key only in "beznal" mode.
        Button buttonPoint = v.findViewById(R.id.buttonDot);
        buttonPoint.setOnClickListener(view -> {
            inputSumma(buttonPoint.getText().toString());

        });
        Button buttonDel = v.findViewById(R.id.buttonDel);
        buttonDel.setOnClickListener(view -> {
            // Deleting on empty input is a no-op and leaves the text empty.
            if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
            } else inputText = "";
            showText();
        });
        Button buttonEnter = v.findViewById(R.id.buttonEnter);
        buttonEnter.setOnClickListener(view -> {
            // Pads or cuts the fraction to exactly two digits and drops the comma, so "12,5"
            // becomes "1250", "1,234" becomes "123", and "12" becomes "1200".
            if (mainActivity.amountFrag.equals("beznal")) {
                if (inputText.contains(",")) {
                    // Limit 2 keeps an empty tail after a trailing comma, so parts[1] always exists.
                    String[] parts = inputText.split(",", 2);
                    if (parts[1].length() > 2) parts[1] = parts[1].substring(0, 2);
                    else {
                        if (parts[1].length() == 1) parts[1] = parts[1] + "0";
                        else {
                            if (parts[1].length() == 0) parts[1] = "00";
                        }
                    }
                    inputText = parts[0] + parts[1];
                } else {
                    inputText = inputText + "00";
                }
            }
            // These modes allow whole numbers only, so "150" becomes "15000"; other modes send the
            // text unchanged.
            if (mainActivity.amountFrag.equals("sumnal")) inputText = inputText + "00";
            if (mainActivity.amountFrag.equals("sumopen")) inputText = inputText + "00";
            // The text is stored before the callback so the listener can read it from the
            // activity.
            mainActivity.inputText = inputText;
            onButtonPressed("amount edited");
        });

        return v;
    }

    public void inputSumma(String number) {
        // A lone "0" blocks every key except delete, so no number can have a leading zero.
        if (inputText.length() == 1 && inputText.equals("0")) {
            showText();
        } else {
            if (mainActivity.amountFrag.equals("beznal")) {
                if (number.equals(",")) {
                    // The 8-character cap counts the comma, and a second comma is ignored.
                    if (inputText.length() < 8) {
                        if (!inputText.contains(",")) {
                            inputText = inputText + number;
                            showText();
                        }
                    }
                } else {
                    if (inputText.length() < 8) {
                        inputText = inputText + number;
                        showText();
                    }
                }
            } else {
                // Outside "beznal" mode the comma key is ignored.
                if (inputText.length() < 8 && !number.equals(",")) {
                    inputText = inputText + number;
                    showText();
                }
            }
        }
    }

    private void showText() {
        tvAmount.setText(inputText);
    }

    public void onButtonPressed(String uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context without the callback interface throws at once instead of failing
        // later on Enter.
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

    /**
     * This fragment sends only the string "amount edited" through this callback.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String uri);
    }
}
