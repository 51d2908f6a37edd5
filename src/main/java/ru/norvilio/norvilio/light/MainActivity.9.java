package ru.norvilio.norvilio.light;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener, BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener, MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener, OrdersFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener, TableFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener, AmountFragment.OnFragmentInteractionListener, KeyboardFragment.OnFragmentInteractionListener, SmenaFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener, ProductFragment.OnFragmentInteractionListener,
        ServiceConnection, SerialListener, ApiCrpt.OnVerificationResultListener {

    public static NorvilioApi norvilioApi;

    public Basket product;
    public ArrayList<Printer> printers;

    private SerialSocket serialSocket;
    private Socketmanager mSockManager;
    public Integer idObjekt;
    public Cafe cafeInfo;
    public Boolean monBuyerFree;
    Printer printer;
    public Boolean weightPresent;
    Context context;

    FragmentManager manager;
    public String newBarcode;
    ReentrantLock rlockMonBuyer;
    ArrayList<String> toMonBuyer;

    private enum Connected {False, Pending, True};
    private Timer timerWeght;
    private StringBuilder sb;
    private OutputStream connectedOutputStreamWeight;
    private InputStream connectedInputStreamWeight;
    private Boolean BLEWeight;
    private ArrayList<byte[]> bufferWeightBLE;

    private String wsend;

    public void sendPhoto(String fullPath) {
        showAlertWait("\u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0444\u043e\u0442\u043e");
        SendToken sendToken = SendToken.getFromBase(context);
        File file = new File(fullPath);
        RequestBody filePart = RequestBody.create(
                MediaType.parse("multipart/form-data"),
                file);
        MultipartBody.Part file2 = MultipartBody.Part.createFormData("photo", file.getName(), filePart);
        RequestBody id = RequestBody.create(MediaType.parse("multipart/form-data"), idObjekt.toString());
        RequestBody token = RequestBody.create(MediaType.parse("multipart/form-data"), sendToken.getToken());
        Call<AnswerProduct> call = norvilioApi.sendPhoto(id, token, file2);
        call.enqueue(new Callback<AnswerProduct>() {
            @Override
            public void onResponse(Call<AnswerProduct> call, Response<AnswerProduct> response) {
                if (response.isSuccessful()) {
                    AnswerProduct resp = response.body();
                    String text = resp.getMessage();
                    if (text.equals("OK")) {
                        closeAlertWait();
                        Item item = resp.getItem();
                        item.saveToBase(context);
                        ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                        if (productFragment != null && productFragment.isVisible()) {
                            productFragment.editProduct(new Item().getFromBase(idObjekt, context));
                        }
                    } else if (text.equals("token")) {
                        closeAlertWait();
                        redToast("\u041e\u0448\u0438\u0431\u043a\u0430 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438");
                        yellowToast("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u0430");
                    }
                } else {
                    closeAlertWait();
                    redToast("\u041e\u0448\u0438\u0431\u043a\u0430");
                }
            }
            @Override
            public void onFailure(Call<AnswerProduct> call, Throwable t) {
                closeAlertWait();
                redToast("\u043e\u0448\u0438\u0431\u043a\u0430" + t.toString());
            }
        });
    }

    private void saveImage(Bitmap finalBitmap) {
        if (finalBitmap != null) {
            int hight = finalBitmap.getHeight();
            int width = finalBitmap.getWidth();

            // квадратная вырезка по центру
            int s = hight > width ? width : hight;
            // Both sides of the crop come out as the shorter edge, so the crop is always square.
            // For a 400x300 bitmap, s = t = 300, x = (400 - 300) / 2 = 50, and y = (300 - 400) / 2
            // = -50 is clamped to 0.
            int t = hight > width ? hight - (hight - width) : hight;
            int x = ((width - hight) / 2);
            x = x < 0 ? 0 : x;
            int y = ((hight - width) / 2);
            y = y < 0 ? 0 : y;

            finalBitmap = Bitmap.createBitmap(finalBitmap, x, y, s, t);
            // The square crop is scaled to a fixed 300x300, whatever the source resolution.
            finalBitmap = Bitmap.createScaledBitmap(finalBitmap, 300, 300, true);

            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The file name joins the cafe id, "prod" and the object id, e.g. cafe 7 and object 42
            // give "7prod42.jpg". A new photo for the same object overwrites the old file.
            String fullPath = root + "/DCIM/Upload/" + cafeInfo.getIdcafe().toString() + "prod" + idObjekt.toString() + ".jpg";
            File myDir = new File(fullPath);

            try {
                myDir.createNewFile();
                FileOutputStream out = new FileOutputStream(myDir);
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.close();
                // The upload starts only after the JPEG is written and closed. Any exception
                // before this line means nothing is sent.
                sendPhoto(fullPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFragmentInteraction(String msg, String param2) {

    }

    private Integer countPrintCicle;
    private int indexMessage;
    private Boolean isPrinting;
    private Boolean freePrint;
    private Boolean lockPrinters;

    class PrintJob extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer ... params) {
            // params[0] is a delay in milliseconds before this attempt starts.
            SystemClock.sleep(params[0]);
            if (printers.size() > indexMessage) {
                Integer interval = 500;
                isPrinting = true;

                // lockPrinters is a plain flag polled every 100 ms. It is held only while the
                // current printer is read from the list.
                while (lockPrinters) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                lockPrinters = true;

                Printer printer1 = printers.get(indexMessage);
                lockPrinters = false;
                if (printer1.getPort() != null) {
                mSockManager.mPort = Integer.valueOf(printer1.getPort());}
                mSockManager.mAddr = printer1.getAddress();
                mSockManager.interf = printer1.getInterf();
                mSockManager.threadconnectwrite(printer1.getListCommand());
                // Interface "2" gets 5 s instead of 0.5 s before the socket manager's state is
                // checked.
                if (printer1.getInterf().equals("2")) {
                    interval = 5000;
                }

                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // On success indexMessage stays put. On failure the job moves on to the next
                // printer in the list.
                if (mSockManager.getIstate()) {
                    goodSendPrinter = true;
                }else {
                    goodSendPrinter = false;
                    indexMessage++;
                    if (indexMessage == printers.size()) {
                        // After the last printer fails, the whole list is retried through
                        // makePrint while countPrintCicle is below 3. After that, printing is
                        // given up and the counter goes back to 0.
                        if (countPrintCicle < 3) {
                            countPrintCicle++;
                            isPrinting = false;
                            makePrint();
                        } else {
                            freePrint = false;
                            isPrinting = false;
                            countPrintCicle = 0;
                        }
                    }

                }
            } else {
                isPrinting = false;
            }
            return null;
    }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the UI thread, so resendPrinter is called there after every
            // attempt, whether it succeeded or not.
            resendPrinter();
        }
    }

    private Boolean goodSendPrinter;

    public void sendSdachaToBuyerMonitor(String amo, String summa) {
        // For example, amo "100" and summa "85" give "sdacha100summa85".
        String s = "sdacha" + amo + "summa" + summa;
        // toMonBuyer is shared with the sender, so it is only touched under rlockMonBuyer.
        rlockMonBuyer.lock();
        toMonBuyer.add(s);
        rlockMonBuyer.unlock();
        // If the monitor is busy, the message just stays queued in toMonBuyer.
        if (monBuyerFree) {
            sendListToBuyerMonitor();
        }

    }

    @Override
    public void onSerialIoError(Exception e) {
    }


    @Override
    public void onVerificationResult(ApiCrpt.AnswerMarkingCode answerMarkingCode) {
        if (answerMarkingCode.canSold) {
            // The basket is changed on the UI thread, whatever thread delivers the verification
            // result.
            runOnUiThread(() ->
                    sendProductToBasket(answerMarkingCode.id_prod, answerMarkingCode.id_opt, answerMarkingCode.oper,
                            answerMarkingCode.gtin, answerMarkingCode.serial, answerMarkingCode.mark,
                            answerMarkingCode.reqId, answerMarkingCode.reqTime));
        } else {
            showAlertErrorCrpt(answerMarkingCode.message);
        }
    }

    public void yellowToast(String message) {
        runOnUiThread(() -> {
            try {
                Toast toast1 = Toast.makeText(context, message, Toast.LENGTH_LONG);
                // Text toasts may have no custom view on newer Android. A null view or a missing
                // message TextView lands in the catch, which shows a plain toast instead.
                View toastView = toast1.getView();
                TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
                toastMessage.setTextColor(Color.BLACK);
                toast1.setGravity(Gravity.TOP, 0, 0);
                toastView.setBackgroundColor(Color.YELLOW);
                toast1.show();
            } catch (Exception e) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void greenToast(String message) {
        runOnUiThread(() -> {
            try {
                Toast toast1 = Toast.makeText(context, message, Toast.LENGTH_LONG);
                View toastView = toast1.getView();
                TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
                toastMessage.setTextColor(Color.BLACK);
                toast1.setGravity(Gravity.TOP, 0, 0);
                toastView.setBackgroundColor(Color.GREEN);
                toast1.show();
            } catch (Exception e) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void redToast(String message) {
        runOnUiThread(() -> {
            try {
                Toast toast1 = Toast.makeText(context, message, Toast.LENGTH_LONG);
                View toastView = toast1.getView();
                TextView toastMessage = (TextView) toastView.findViewById(android.R.id.message);
                toastMessage.setTextColor(Color.WHITE);
                toast1.setGravity(Gravity.TOP, 0, 0);
                toastView.setBackgroundColor(Color.RED);
                toast1.show();
            } catch (Exception e) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

            }
        });
    }

    private class ThreadConnectedScanner extends Thread {
        private final InputStream connectedInputStream;
        private final OutputStream connectedOutputStream;
        private String barcode;
        public ThreadConnectedScanner(BluetoothSocket socket) {

            InputStream in = null;
            OutputStream out = null;

            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }

            connectedInputStream = in;
            connectedOutputStream = out;
        }
        public void run() {
            byte[] buffer = new byte[1]; //буфер - временное хранилище информации
            int bytes;
            String strRcv;
            int index;

            while (true) {
                try {
                    // Bytes are read one at a time, so each read returns at most one byte.
                    bytes = connectedInputStream.read(buffer);//считываем данные
                    strRcv = new String(buffer, 0, bytes);  //из буфера в строку

                    // "\n" is dropped and "\r" is kept, so a line ending in "\r\n" leaves only
                    // "\r" as the terminator.
                    if (! strRcv.equals("\n")) { //условие выполняется если не наступил конец строки
                        sb.append(strRcv);
                    }
                    index = sb.indexOf("\r"); //индекс конца строки
                    // The barcode is the text before the first "\r". sb is emptied so the next
                    // scan starts clean.
                    if (index > 0) {            //проверка на наличие конца строки
                        barcode = sb.substring(0, index); //вырезаем строку
                        sb.delete(0, sb.length()); //очищаем sb
                        // newBarcode is cleared before BarcodeProcess sees the new code.
                        newBarcode = null;

                        BarcodeProcess(barcode);
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
    }

    private class ThreadConnectBTScanner extends Thread { // Поток для коннекта с Bluetooth

        private BluetoothSocket bluetoothSocket = null;

        private ThreadConnectBTScanner(BluetoothDevice device) {

            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void run() { // Коннект
            boolean success = false;
            try {
                // connect() blocks, which is why it runs on its own thread. The indicator turns on
                // only once the socket is connected.
                bluetoothSocket.connect();
                success = true;
                setColorScan(true);
            } catch (IOException e) {
                e.printStackTrace();
                yellowToast("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441\u043e \u0441\u043a\u0430\u043d\u0435\u0440\u043e\u043c");
                setColorScan(false);
                try {
                    bluetoothSocket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // The reading thread is started only for a connected socket.
            if(success) {
                myThreadConnectedScan = new ThreadConnectedScanner(bluetoothSocket);
                myThreadConnectedScan.start();
            }
        }
        public void cancel() {
            try {
                bluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private class ThreadConnectBTWeight extends Thread { // Поток для коннекта с Bluetooth

        private BluetoothSocket bluetoothSocket = null;

        private ThreadConnectBTWeight(BluetoothDevice device) {
            // The BLE connection attempt is made before the RFCOMM socket is created.
            connectBLE();

            try {
                bluetoothSocket = device.createRfcommSocketToServiceRecord(myUUID);
                // The streams are reset so that a failed connect leaves no streams from an earlier
                // session.
                connectedInputStreamWeight = null;
                connectedOutputStreamWeight = null;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void run() { // Коннект
            try {
                bluetoothSocket.connect();
                connectedInputStreamWeight = bluetoothSocket.getInputStream();
                connectedOutputStreamWeight = bluetoothSocket.getOutputStream();
                // weightPresent is set only after both streams are obtained.
                weightPresent = true;
                greenToast("B\u0435\u0441\u044b \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u044b");
                setColorWeigt(true);

            } catch (IOException e) {
                e.printStackTrace();
                try {
                    bluetoothSocket.close();
                    // The socket is nulled after closing, so cancel skips it.
                    bluetoothSocket = null;
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        public void cancel() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (BLEWeight) {
                // The BLE calls need API level 18 or higher. On older devices cancel does nothing
                // in BLE mode.
                if(Build.VERSION.SDK_INT>=18){disconnectBLE();}
            } else{
                try {
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                        bluetoothSocket = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private class ThreadConnectedWeight extends Thread {  // поток для потока обмена данными с весами

        byte[] FirstCammand = {0x05};
        byte[] FirstAnswer = {0x06};
        byte[] SecondCammand = {0x11};
        public ThreadConnectedWeight() {
        }
        public void run() {
            wsend = "";
            // wsend starts empty for each exchange. The timer below is cancelled only by a valid
            // first answer, a parsed weight, or an IOException. Otherwise it also turns the scale
            // indicator off.
            timerWeght = new Timer();

            // если весы не ответят за 3 секунды, вес сбрасывается
            timerWeght.schedule(new TimerTask() { // Определяем задачу для таймера
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        setWeightSend("FFFFFF");
                        setColorWeigt(false);
                    });
                }
            }, 3000);

            try{
                if (BLEWeight){
                // bufferWeightBLE is cleared just after the write, so only data arriving during
                // the 200 ms wait counts as the answer.
                if(Build.VERSION.SDK_INT>=18){serialSocket.write(FirstCammand) ;
                bufferWeightBLE.clear();}
                }else{
                connectedOutputStreamWeight.write(FirstCammand);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] answer1 = new byte[1];
                if (BLEWeight){
                    if (bufferWeightBLE.size()!=0) {
                        answer1 = bufferWeightBLE.get(0);
                    }
                }else {
                    // Over a classic socket, this loop blocks until the expected one-byte answer
                    // arrives and discards any other bytes.
                    boolean flag=false;
                    while (!flag) {
                        connectedInputStreamWeight.read(answer1);
                        if (Arrays.equals(answer1, FirstAnswer)) {
                            flag = true;
                        }
                    }
                }
                // In BLE mode the first buffered chunk must equal FirstAnswer exactly. Otherwise
                // the timer keeps running, but the second command is still sent.
                if (Arrays.equals(answer1, FirstAnswer)) {
                    timerWeght.cancel();
                }
                if (BLEWeight) {
                    if (Build.VERSION.SDK_INT >= 18) {
                        serialSocket.write(SecondCammand);
                        bufferWeightBLE.clear();
                    }
                } else {
                    connectedOutputStreamWeight.write(SecondCammand);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                byte[] answer2 = new byte[15];
                if (BLEWeight) {
                    if (bufferWeightBLE.size()!=0) {
                        answer2 = bufferWeightBLE.get(0);
                        // A BLE reply that is not exactly 15 bytes is replaced by 15 zero bytes,
                        // so the parse below finds no "S".
                        if (answer2.length != 15) {answer2 = new byte[15];}
                    }
                }
                else{
                    connectedInputStreamWeight.read(answer2);
                }
                // This decodes with the platform default charset. The length check below guards
                // the fixed offsets.
                String seWeight = new String(answer2, 0, 15);

                Log.e("Weight", seWeight);
                String posA, posB, posG, posBi;
                if(seWeight.length() == 15) {
                    // ответ весов: [2] - 'S', [3] - пробел, [4..10) - значение, [10..12) - единица измерения
                    posA = seWeight.substring(2, 3);
                    posB = seWeight.substring(3, 4);
                    posBi = seWeight.substring(10, 12).trim();
                    posG = seWeight.substring(4, 10).trim();
                    if (posA.equals("S") && posB.equals(" ")) {
                        // "FFFFFF" is the same value the timeout and the IO error path write. It
                        // stays when the unit is neither "kg" nor "g".
                        wsend = "FFFFFF";
                        // A kg reading becomes grams. "1.234" gives 1234. "1.2345" has more than 3
                        // decimals, so 12345 / 10 = 1234.5 rounds to 1235.
                        if (posBi.equals("kg")) {
                            wsend = posG.replace(".", "");
                            Float fl = Float.valueOf(wsend);
                            int sp = posG.split("\\.")[1].length();
                            if (sp > 3) {
                                wsend = String.valueOf(Math.round(fl / 10));
                            } else  {wsend = String.valueOf(Math.round(fl));}
                        } else {
                            // A g reading with a decimal point is divided by 10 after the point is
                            // removed: "123.4" becomes 1234 / 10, which rounds to 123. Without a
                            // point, "0250" becomes "250".
                            if (posBi.equals("g")) {
                                if (posG.contains(".")) {
                                    wsend = posG.replace(".", "");
                                    Float fl = Float.valueOf(wsend);
                                    wsend = String.valueOf(Math.round(fl/10));
                                } else {wsend = String.valueOf(Integer.valueOf(posG));}
                            }
                        }
                        greenToast(wsend + "\u0433.");
                        String finalWsend = wsend;
                        runOnUiThread(() -> setWeightSend(finalWsend));
                        // The timer is cancelled and nulled only after a weight is delivered, so a
                        // parsed reading is not overwritten by the 3 s reset.
                        if (timerWeght != null) {
                            timerWeght.cancel();
                            timerWeght = null;
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // On an IO error the weight is reset right away instead of waiting for the timer.
                if (timerWeght != null) {
                    timerWeght.cancel();
                    timerWeght = null;
                }
                runOnUiThread(() -> setWeightSend("FFFFFF"));
            }
        }
    }

    private UUID myUUID;
    ThreadConnectedScanner myThreadConnectedScan;
}
