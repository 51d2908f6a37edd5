/*
 * Shows a QR code built from the host activity's messageQr and lets the user act on it through two
 * buttons that call back into MainActivity: one reopens the payment fragment and one requests
 * getSbpStatus. The image side is three quarters of the smaller screen dimension. setStatusSbpText
 * lets the activity show a status message, but it only works after onCreateView has assigned
 * tvStatus.
 */
package ru.norvilio.norvilio.light;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.fragment.app.Fragment;

public class QRFragment extends Fragment {
    private MainActivity mainActivity;

    private TextView tvSumma;
    private TextView tvStatus;
    private Button btRevoke;
    private Button btStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity =(MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qr, container, false);
        ImageView imageView = rootView.findViewById(R.id.imageView);
        btRevoke = rootView.findViewById(R.id.btRevoke);
        btStatus = rootView.findViewById(R.id.btStatus);
        tvStatus = rootView.findViewById(R.id.tvStatus);
        tvSumma = rootView.findViewById(R.id.tvSumma);
        btRevoke.setOnClickListener(v -> {
            mainActivity.openFragmentPayment();
        });
        btStatus.setOnClickListener(v -> {
            mainActivity.getSbpStatus();
        });

        tvSumma.setText(String.format("", mainActivity.intBeznal/100, 0) +"");
        Display display = ((WindowManager)mainActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;
        int smallerDimension = width < height ? width : height;
        // Using the smaller side keeps the square image on screen in either orientation; a 1080 by
        // 1920 display gives 1080 * 3 / 4 = 810 pixels.
        smallerDimension = smallerDimension * 3 / 4;

        //Generating QR Code
        QRGEncoder qrgEncoder = new QRGEncoder(
                mainActivity.messageQr, null,
                "TEXT_TYPE",
                smallerDimension);
        qrgEncoder.setColorBlack(Color.BLACK);
        qrgEncoder.setColorWhite(Color.WHITE);
        Bitmap bitmap = qrgEncoder.getBitmap();
        imageView.setImageBitmap(bitmap);
        return rootView;
    }

    /**
     * tvStatus is null until onCreateView runs, so calling this earlier throws
     * NullPointerException.
     */
    public void setStatusSbpText(String status) {
        tvStatus.setText(status);
    }
}
