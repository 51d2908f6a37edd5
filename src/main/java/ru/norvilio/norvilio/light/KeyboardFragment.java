/*
 * Collects key presses into a string, shows it in tvAmount, and hands it to the hosting
 * MainActivity on Enter. Each digit or point button passes its own label to inputSumma, which
 * appends it under a length cap, and Del drops the last character. Enter writes the string into
 * mainActivity.inputText before sending "keyboard edited" to the listener, then clears it. Back
 * only sends "back keyboard". The host must be a MainActivity that also implements
 * OnFragmentInteractionListener, since onCreate casts to the one and onAttach requires the other.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * A numeric keypad that builds a string of at most 13 characters, an EAN-13 code. Enter copies it to
 * MainActivity.inputText, notifies the listener and starts over.
 */
public class KeyboardFragment extends Fragment {
    /**
     * Set in onAttach and cleared in onDetach, so presses after detaching send nothing.
     */
    private OnFragmentInteractionListener mListener;
    private MainActivity mainActivity;
    private Context context;
    private TextView tvAmount;
    /**
     * The text being typed; it starts empty in onCreate and again after each Enter.
     */
    private String inputText;

    public KeyboardFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();
        inputText = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewKeyboard = inflater.inflate(R.layout.fragment_keyboard, container, false);

        tvAmount = viewKeyboard.findViewById(R.id.tvAmount);
        // inputText lives in the fragment, not the view, so a re-created view shows what was
        // already typed.
        showText();

        // Each key sends its own label text, so the appended character is whatever the layout
        // shows on the button.
        final Button bt0 = viewKeyboard.findViewById(R.id.button0);
        bt0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt0.getText().toString());
            }
        });
        final Button bt1 = viewKeyboard.findViewById(R.id.button1);
        bt1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt1.getText().toString());
            }
        });
        final Button bt2 = viewKeyboard.findViewById(R.id.button2);
        bt2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt2.getText().toString());
            }
        });
        final Button bt3 = viewKeyboard.findViewById(R.id.button3);
        bt3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt3.getText().toString());
            }
        });
        final Button bt4 = viewKeyboard.findViewById(R.id.button4);
        bt4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt4.getText().toString());
            }
        });
        final Button bt5 = viewKeyboard.findViewById(R.id.button5);
        bt5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt5.getText().toString());
            }
        });
        final Button bt6 = viewKeyboard.findViewById(R.id.button6);
        bt6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt6.getText().toString());
            }
        });
        final Button bt7 = viewKeyboard.findViewById(R.id.button7);
        bt7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt7.getText().toString());
            }
        });
        final Button bt8 = viewKeyboard.findViewById(R.id.button8);
        bt8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt8.getText().toString());
            }
        });
        // The point key goes through the same path, so a "." counts toward the 13-character cap
        // like a digit.
        final Button btPoint = viewKeyboard.findViewById(R.id.buttonPoint);
        btPoint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(btPoint.getText().toString());
            }
        });
        final Button bt9 = viewKeyboard.findViewById(R.id.button9);
        bt9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputSumma(bt9.getText().toString());
            }
        });
        Button btDel = viewKeyboard.findViewById(R.id.buttonDel);
        btDel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // On an empty string Del leaves it empty instead of failing on substring.
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                } else {
                    inputText = "";
                }
                showText();
            }
        });
        Button btEnter = viewKeyboard.findViewById(R.id.buttonEnter);
        btEnter.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Stored before notifying, so the listener can read the finished text from
                // MainActivity while it handles "keyboard edited".
                mainActivity.inputText = inputText;
                onButtonPressed("keyboard edited");
                // Cleared only after the listener has run, ready for the next code.
                inputText = "";
                showText();
            }
        });
        Button btBack = viewKeyboard.findViewById(R.id.buttonBack);
        btBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                onButtonPressed("back keyboard");
            }
        });

        return viewKeyboard;
    }

    public void inputSumma(String number) {
        // When the text is just "0", a second "0" is ignored and any other key is appended, e.g.
        // "0" then "5" gives "05"; the length check is not needed here because the text is one
        // character long.
        if (inputText.length() == 1 & inputText.equals("0")) {
            if (!number.equals("0")) {
                inputText += number;
                showText();
            } else {
                showText();
            }
        } else if (inputText.length() < 13) {
            inputText += number;
            showText();
        }
    }

    private void showText() {
        tvAmount.setText(inputText);
    }

    public void setEditedText(String text) {
        // Works only while the view exists: getView() is null before onCreateView and after the
        // view is destroyed.
        final TextView tvEdited = getView().findViewById(R.id.tvEdited);
        tvEdited.setText(text);
    }

    public void onButtonPressed(String string) {
        if (mListener != null) {
            mListener.onFragmentInteraction(string);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Fails at attach time, so a host without the callback is caught before any button can
            // be pressed.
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
        void onFragmentInteraction(String string);
    }
}
