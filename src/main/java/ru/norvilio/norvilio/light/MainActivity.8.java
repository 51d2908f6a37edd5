package ru.norvilio.norvilio.light;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.navigation.NavigationView;
import com.obnolor.fiscalprinter.ObnolorFiscalPrinter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ru.atol.drivers10.fptr.IFptr;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        KatalogFragment.OnFragmentInteractionListener,
        BasketFragment.OnFragmentInteractionListener,
        AuthorisationFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        KlientFragment.OnFragmentInteractionListener,
        MessageFragment.OnFragmentInteractionListener,
        PaymentFragment.OnFragmentInteractionListener,
        OrdersFragment.OnFragmentInteractionListener,
        KassaListFragment.OnFragmentInteractionListener,
        TableFragment.OnFragmentInteractionListener,
        KatalogListFragment.OnFragmentInteractionListener,
        AmountFragment.OnFragmentInteractionListener,
        KeyboardFragment.OnFragmentInteractionListener,
        SmenaFragment.OnFragmentInteractionListener,
        OperationFragment.OnFragmentInteractionListener,
        ProductFragment.OnFragmentInteractionListener,
        ServiceConnection,
        SerialListener,
        ApiCrpt.OnVerificationResultListener {

    public static NorvilioApi norvilioApi;
    Context context;
    public Cafe cafeInfo;
    public Personal personalInfo;
    public Numerator numerator;
    public Boolean kkmPresent;
    public Obnolor obnolorPrinter;
    public Atol atolPrinter;
    public IFptr fptr;
    public ObnolorFiscalPrinter obnolor;
    public Integer idObjekt;
    public Basket product;
    public ArrayList<Printer> printers;
    private Boolean lockPrinters;
    private Boolean goodSendPrinter;
    private Boolean freePrint;
    private Boolean isPrinting;
    private int indexMessage;
    private String pathToApk;
    private String TITLE_ADD_PHOTO = "Добавить фото";
    private String TITLE_SELECT_FILE = "Выбрать файл";
    private String TAKE_PHOTO = "Сделать снимок";
    private String CHOOSE_FROM_GALLERY = "Выбрать из галереи";
    private String CANCEL = "Отмена";

    private String[] ACTIONS;
    public Integer delProduct;
    private String userChosenTask;

    FragmentManager manager;

    public void showAlertErrorKKM() {
        runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Ошибка ККМ")
                    .setMessage("Невозможно завершить операцию.\n Устраните неисправность ККМ.")
                    .setPositiveButton("Да", (di, i)->{
                    });
            builder.create().show();
        });
    }

    public void showAlertErrorCrpt(String text) {
        runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Продажа товара запрещена")
                    .setMessage(text)
                    .setPositiveButton("Закрыть", (di, i)->{
                    });
            builder.create().show();
        });
    }

    public void showAlertErrorKKMText(String text) {
        runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Ошибка ККМ")
                    .setMessage(text)
                    .setPositiveButton("Да", (di, i)->{
                    });
            builder.create().show();
        });
    }

    public void makeX() {
        if (kkmPresent) {
            new Thread(() -> {
                CashCheck check = new CashCheck();
                check.CashierName = numerator.getKassirLastName();
                if (personalInfo.getInn().length() > 0) {
                    check.CashierVATIN = personalInfo.getInn();
                } else {
                    check.CashierVATIN = cafeInfo.getInn();
                }

                if (fptr != null){
                    if (!atolPrinter.makeX(fptr, check)) {
                        showAlertErrorKKM();
                    }
                } else {
                    if (obnolor != null) {
                        try {
                            obnolorPrinter.connect(obnolor);
                            obnolorPrinter.makeX(obnolor, check);
                            obnolorPrinter.disconnect(obnolor);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertErrorKKM();
                        }
                    }
                }
            }).start();
        }
    }

    public void makeZ() {
        if (kkmPresent) {
            new Thread(() -> {
                CashCheck check = new CashCheck();
                check.CashierName = numerator.getKassirLastName();
                if (personalInfo.getInn().length() > 0) {
                    check.CashierVATIN = personalInfo.getInn();
                } else {
                    check.CashierVATIN = cafeInfo.getInn();
                }
                if (fptr != null){
                    if (!atolPrinter.makeZ(fptr, check)){
                        showAlertErrorKKM();
                    }
                   atolPrinter.setTime(fptr);
                } else {
                    if (obnolor != null) {
                        try {
                            obnolorPrinter.connect(obnolor);
                            obnolorPrinter.makeZ(obnolor, check);
                            obnolorPrinter.disconnect(obnolor);
                        } catch (Exception e) {
                            showAlertErrorKKM();
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    public void testOFD() {
        if (kkmPresent) {
            new Thread(() -> {
                if (fptr != null){
                    fptr.open();
                    // report type parameter of the ATOL driver
                    fptr.setParam(65546, 6);
                    fptr.report();
                    fptr.close();
                }
            }).start();
        }
    }

    public void printInfoKKT() {
        if (kkmPresent) {
            new Thread(() -> {
                if (fptr != null){
                    fptr.open();
                    // report type parameter of the ATOL driver
                    fptr.setParam(65546, 5);
                    fptr.report();
                    fptr.close();
                }
            }).start();
        }
    }

    public void checkOFD() {
        if (kkmPresent) {
            new Thread(() -> {
                if (fptr != null){
                    if (!atolPrinter.checkOfd(fptr)){
                        showAlertErrorKKM();
                    }
                } else {
                    if (obnolor != null) {
                        try {
                            obnolorPrinter.connect(obnolor);
                            obnolorPrinter.checkOfd(obnolor);
                            obnolorPrinter.disconnect(obnolor);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertErrorKKM();
                        }
                    }
                }
            }).start();
        }
    }

    public void addPrinter(Printer printer) {
        new Thread(() -> {
            while (lockPrinters) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            lockPrinters = true;
            printers.add(printer);
            lockPrinters = false;
            makePrint();
        }).start();
    }

    public void resendPrinter() {
        new Thread(() -> {
            while (lockPrinters) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            if (printers.size() > indexMessage){
                if (goodSendPrinter){
                    lockPrinters = true;
                    printers.remove(indexMessage);
                    lockPrinters = false;
                    new PrintJob().execute(100);
                } else if (freePrint){
                    new PrintJob().execute(500);
                }
            }
        }).start();
    }

    public void makePrint() {
        if (!isPrinting) {
            freePrint = true;
            indexMessage = 0;
            new PrintJob().execute(0);
        }
    }

    public void showUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Обновление программы")
                .setMessage("Обнаружена новая версия программы. Обновить?")
                .setCancelable(false)
                .setPositiveButton("Да", (di, i) -> {
                    String destination = Environment.getExternalStorageDirectory()
                            + "/Download/update_light.apk";

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveUrl(destination, "https://app-updates.example/media/app/light.apk");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                })
                .setNegativeButton("Нет", (di, i) -> {
                });
        builder.create().show();

    }

    public void saveUrl(String filename, String urlString) throws IOException {
        BufferedInputStream in = null;
        FileOutputStream fout = null;
        try {
            showAlertWait("идет загрузка обновления");
            in = new BufferedInputStream(new URL(urlString).openStream());
            fout = new FileOutputStream(filename);
            final byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
            }
            pathToApk = filename;
            checkIsAndroidO();
        } finally {
            closeAlertWait();
            if (in != null) {
                in.close();
            }
            if (fout != null) {
                fout.close();
            }
        }
    }


    private void startUpdate() {
        File file = new File(pathToApk);
        Uri apkUri;
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Wrap File object into content provider, required from API 24 on
            apkUri = FileProvider.getUriForFile(MainActivity.this,
                    "ru.norvilio.norvilio.light.fileprovider", file);
            //enable read permission
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(apkUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {

            apkUri = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    public void showUpdateDemo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Демо")
                .setMessage("Загрузить демонстрационную базу?")
                .setCancelable(false)
                .setPositiveButton("Да", (di, i) -> {
                    updateCafeInfo();
                })
                .setNegativeButton("Нет", (di, i) -> {
                    openFragmentAuthorisation();
                });
        builder.create().show();

    }

    public void selectImage() {
        if (isStoragePermissionGranted()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(TITLE_ADD_PHOTO);
            builder.setItems(ACTIONS, (di, i) -> {
                if (ACTIONS[i] == TAKE_PHOTO) {
                    userChosenTask = TAKE_PHOTO;
                    cameraIntent();
                } else if (ACTIONS[i] == CHOOSE_FROM_GALLERY) {
                    userChosenTask = CHOOSE_FROM_GALLERY;
                    galleryIntent();
                } else if (ACTIONS[i] == CANCEL) {
                    di.dismiss();
                }
            });
            builder.show();
        }
    }

    private void cameraIntent() {
        final File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath() + "/Download");
        if (!dir.exists()) {
            new File(root.getAbsolutePath() + "/Download/").mkdirs();
        }
        File sdImageMainDirectory = new File(root.getAbsolutePath() + "/Download/temp.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri outputFileUri = FileProvider.getUriForFile(MainActivity.this,
                    "ru.norvilio.norvilio.light.fileprovider", sdImageMainDirectory);
            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePicture.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePicture.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(takePicture, 5);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdImageMainDirectory));
            startActivityForResult(takePictureIntent, 5);
        }
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, TITLE_SELECT_FILE), 6);
    }

    public void delProduct(final Item product) {
        showAlertWait("удаление");
        SendToken token = SendToken.getFromBase(context);
        token.setDigit(product.getId());
        norvilioApi.delProduct(token).enqueue(new Callback<AnswerOK>() {
            @Override
            public void onResponse(Call<AnswerOK> call, Response<AnswerOK> response) {
                if (response.isSuccessful()) {
                    AnswerOK answerOK = response.body();
                    String state = answerOK.getMessage();
                    if (state.equals("OK")) {
                        closeAlertWait();
                        product.delFromBase(context);
                        ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                        if (productFragment != null && productFragment.isVisible()) {
                            productFragment.makeView();
                        }
                    } else if (state.equals("token")) {
                        closeAlertWait();
                        redToast("Ошибка авторизации");
                    }
                } else {
                    closeAlertWait();
                    redToast("Ошибка");
                }
            }

            @Override
            public void onFailure(Call<AnswerOK> call, Throwable t) {
                closeAlertWait();
                redToast("ошибка" + t.toString());
            }
        });
    }

    public void delOption(final Option option) {
        showAlertWait("удаление");
        SendToken token = SendToken.getFromBase(context);
        token.setDigit(option.getOptid());
        norvilioApi.delOption(token).enqueue(new Callback<AnswerOK>() {
            @Override
            public void onResponse(Call<AnswerOK> call, Response<AnswerOK> response) {
                if (response.isSuccessful()) {
                    AnswerOK answerOK = response.body();
                    String state = answerOK.getMessage();
                    if (state.equals("OK")) {
                        closeAlertWait();
                        option.delFromBase(context);
                        ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                        if (productFragment != null && productFragment.isVisible()) {
                            productFragment.editProduct(new Item().getFromBase(productFragment.idObjekt, context));
                        }
                    } else if (state.equals("token")) {
                        closeAlertWait();
                        redToast("Ошибка авторизации");
                    }
                } else {
                    closeAlertWait();
                    redToast("Ошибка");
                }
            }

            @Override
            public void onFailure(Call<AnswerOK> call, Throwable t) {
                closeAlertWait();
                redToast("ошибка" + t.toString());
            }
        });
    }

    public void sendProduct(SendItem product) {
        showAlertWait("отправка");
        norvilioApi.sendProduct(product).enqueue(new Callback<AnswerProduct>() {
            @Override
            public void onResponse(Call<AnswerProduct> call, Response<AnswerProduct> response) {
                if (response.isSuccessful()) {
                    AnswerProduct answer = response.body();
                    String state = answer.getMessage();
                    if (state.equals("OK")) {
                        closeAlertWait();
                        Item item = answer.getItem();
                        item.saveToBase(context);
                        ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                        if (productFragment != null && productFragment.isVisible()) {
                            productFragment.editProduct(item);
                        }
                    } else if (state.equals("token")) {
                        closeAlertWait();
                        redToast("Ошибка авторизации");
                    }
                } else {
                    closeAlertWait();
                    redToast("Ошибка");
                }
            }

            @Override
            public void onFailure(Call<AnswerProduct> call, Throwable t) {
                closeAlertWait();
                redToast("ошибка" + t.toString());
            }
        });
    }

    public void sendOption(SendOption opt) {
        showAlertWait("отправка");
        final Option option = opt.getOption();
        norvilioApi.sendOption(opt).enqueue(new Callback<AnswerOK>() {
            @Override
            public void onResponse(Call<AnswerOK> call, Response<AnswerOK> response) {
                if (response.isSuccessful()) {
                    AnswerOK answerOK = response.body();
                    String state = answerOK.getMessage();
                    if (state.equals("OK")) {
                        closeAlertWait();
                        option.setOptid(answerOK.getId());
                        option.saveToBase(context);
                        ProductFragment productFragment = (ProductFragment) manager.findFragmentByTag("product");
                        if (productFragment != null && productFragment.isVisible()) {
                            productFragment.editProduct(new Item().getFromBase(productFragment.idObjekt, context));
                        }
                    } else if (state.equals("token")) {
                        closeAlertWait();
                        redToast("Ошибка авторизации");
                    }
                } else {
                    closeAlertWait();
                    redToast("Ошибка");
                }
            }

            @Override
            public void onFailure(Call<AnswerOK> call, Throwable t) {
                closeAlertWait();
                redToast("ошибка" + t.toString());
            }
        });
    }
}
