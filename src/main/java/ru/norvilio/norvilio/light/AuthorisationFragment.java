/*
 * Shows a login dialog where an operator is picked from a spinner and a numeric password is typed
 * on on-screen digit buttons. onCreate loads the operator list from the database and builds the
 * logins the spinner shows, so a spinner position indexes the same list. Digit presses build the
 * password and a masked echo, and Enter compares the MD5 hex of the typed digits with the stored
 * password. On a match the operator is written into the activity's shared numerator and saved, and
 * the host is told through OnFragmentInteractionListener. The host must be a MainActivity that
 * also implements that listener.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AuthorisationFragment extends DialogFragment {
    /**
     * Argument keys read once in onCreate; when there are no arguments, username and registered
     * stay null.
     */
    private static final String USERNAME = "username";
    private static final String REGISTERED = "registered";

    private String username;
    /**
     * Overwritten with the text registered on a successful login and then passed to the listener.
     */
    private String registered;

    /**
     * Set in onAttach and cleared in onDetach, so sendMessage does nothing once the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;

    private MainActivity mainActivity;
    /**
     * Spinner positions are used directly as indexes into this list, which works because dataArray
     * is built from it in the same order.
     */
    private List<Personal> personalList;
    private ArrayList<String> dataArray;
    private Context context;
    /**
     * Digits typed so far, at most 10 (see inputButton).
     */
    private String inputText;
    /**
     * Masked echo with two characters "* " per digit, so its length is always twice that of
     * inputText; for example, "12" shows as "* * ".
     */
    private String passWindow;
    /**
     * Stays null until the spinner reports a selection, and Enter refuses to check a password
     * while it is null.
     */
    private Personal personalInfo;
    /**
     * The same object MainActivity holds, so the cashier fields set at login are visible to the
     * activity.
     */
    private Numerator numerator;
    DatabaseHelper databaseHelper;
    SQLiteDatabase db;
    Cursor query;


    public AuthorisationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            username = getArguments().getString(USERNAME);
            registered = getArguments().getString(REGISTERED);
        }

        // Throws ClassCastException if the host is another activity. The application context is
        // kept for database access and toasts.
        mainActivity = (MainActivity) getActivity();
        context = mainActivity.getApplicationContext();

        //получаем список операторов из таблицы
        personalList = new ArrayList<>();
        personalList = Personal.getFromBaseListOperators(context);

        numerator = mainActivity.numerator;

        // Built in the same order as personalList so that index i of both lists refers to the same
        // operator.
        dataArray = new ArrayList<>();
        //заносим в массив
        for (int i = 0; i < personalList.size(); i++) {
            dataArray.add(personalList.get(i).getLogin());
        }
        inputText = "";
        passWindow = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_authorisation, container, false);


        final Spinner spinner = v.findViewById(R.id.spLogin);
        // The adapter shows dataArray as it stands, and the spinner lists the logins in that
        // order.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_spinner_item, dataArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Works only because dataArray and personalList share the same order.
                personalInfo = personalList.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextView tvPassword = v.findViewById(R.id.tvPassword);

        final Button num0 = v.findViewById(R.id.button0);
        // Each digit button sends its own label text, so the character typed is whatever the
        // layout shows on that button.
        num0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num0.getText().toString());
            }
        });

        final Button num1 = v.findViewById(R.id.button1);
        num1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num1.getText().toString());
            }
        });

        final Button num2 = v.findViewById(R.id.button2);
        num2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num2.getText().toString());
            }
        });

        final Button num3 = v.findViewById(R.id.button3);
        num3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num3.getText().toString());
            }
        });


        final Button num4 = v.findViewById(R.id.button4);
        num4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num4.getText().toString());
            }
        });


        final Button num5 = v.findViewById(R.id.button5);
        num5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num5.getText().toString());
            }
        });


        final Button num6 = v.findViewById(R.id.button6);
        num6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num6.getText().toString());
            }
        });


        final Button num7 = v.findViewById(R.id.button7);
        num7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num7.getText().toString());
            }
        });


        final Button num8 = v.findViewById(R.id.button8);
        num8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num8.getText().toString());
            }
        });


        final Button num9 = v.findViewById(R.id.button9);
        num9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputButton(num9.getText().toString());
            }
        });

        final Button bDel = v.findViewById(R.id.buttonDel);
        bDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //удаление последнего введенного символа
                if (inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                    passWindow = passWindow.substring(0, (passWindow.length()-2));
                }
                else passWindow="";
                tvPassword.setText(passWindow);
            }
        });

        Button bEnter = v.findViewById(R.id.buttonEnter);
        bEnter.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                //обработчики
                if (inputText.equals("")) {
                    Toast.makeText(context, "Введите пароль", Toast.LENGTH_LONG).show();
                } else if (personalInfo == null || personalInfo.getLogin().equals("")) {
                    Toast.makeText(context, "Выберите пользователя", Toast.LENGTH_LONG).show();
                } else if (toMD5(inputText).equals(personalInfo.getPassword())) {
                    Toast.makeText(context, "Добро пожаловать, " + personalInfo.getFirstName(), Toast.LENGTH_LONG).show();
                    registered = "registered";
                    // The operator's id and names go into the numerator and are saved before the
                    // listener is called, so the host already sees the stored cashier when it gets
                    // the message.
                    numerator.setPersonal(personalInfo.getId());
                    numerator.setKassirLastName(personalInfo.getLastName());
                    numerator.setKassirFirstname(personalInfo.getFirstName());
                    numerator.saveToBase(context);
                    sendMessage(registered);
                } else Toast.makeText(context, "Проверьте пароль", Toast.LENGTH_LONG).show();
            }
        });


        v.findViewById(R.id.img_logo).animate();
        return v;
    }


    public void inputButton(String input) {
        // getView is non-null only while the view exists; here the method is called only from the
        // digit buttons' listeners.
        TextView tvPassword = getView().findViewById(R.id.tvPassword);
        // Presses after the tenth digit are ignored and give no feedback.
        if (inputText.length() < 10) {
            inputText += input;
            passWindow += "* ";
            tvPassword.setText(passWindow);
        }
    }


    public void sendMessage(String msg) {
        if (mListener != null) {
            mListener.onFragmentInteraction(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs before onCreate, so any host that lacks the listener fails here with a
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

    /**
     * The only message this class sends is the text registered after a successful login.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String msg);
    }

    //преобразование к md5
    public static String toMD5(String password) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Hashes password.getBytes(), which uses the platform default charset, and passes the
        // length in characters. For the digit-only input from the keypad, bytes and characters
        // match one for one.
        md5.update(password.getBytes(), 0, password.length());
        // Signum 1 makes the digest read as a non-negative number. toString(16) gives lowercase
        // hex with leading zeros dropped.
        String hex = new BigInteger(1, md5.digest()).toString(16);
        // Restores the dropped zeros: a digest whose first byte is 0x0a gives 31 hex characters,
        // and one "0" is prefixed to reach 32.
        while (hex.length() < 32) {
            hex = "0" + hex;
        }
        return hex;
    }
}
