/*
 * Drives the administrator's product editor, ProductFragment, against VendorServer and checks both
 * sides after each step. The server side is its stored catalogue, read through catalogue; the
 * local side is the rows read through Item, Option and Barcode. Each test logs in or builds the
 * demo, opens a product row with openProduct, works the editor's buttons and dialogs with fill and
 * dialogButton, then waits for the result on the server. The last three tests make the server
 * refuse, through an unknown token or unknownProduct's id 999, and check that the toast shows, the
 * local row stays and the waiting dialog closes.
 */
package ru.norvilio.norvilio.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vendorserver.VendorServer;

/** Job 18: the administrator's product editor, its options, barcodes and photo, against the server. */
@RunWith(RobolectricTestRunner.class)
public class ProductEditorTest {

    @Test
    public void administratorCreatesAProductGivesItAnOptionAndDeletesIt() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            // After an administrator's login the editor is the fragment tagged "product", so it is
            // cast without a wait.
            ProductFragment editor = (ProductFragment) pos.fragment("product");
            // The list fills once the catalogue loads; btNew is tapped only when rows exist.
            pos.waitFor(() -> editor.linDocs.getChildCount() > 0);
            pos.click(editor.btNew);
            ((EditText) editor.linDocs.findViewById(R.id.etName)).setText("Какао");
            ((Spinner) editor.linDocs.findViewById(R.id.spUnit)).setSelection(1);
            pos.click(editor.linDocs.findViewById(R.id.btSend));
            pos.waitFor(() -> catalogue(pos.server, "products", "name", "Какао") != null);
            // The server assigns the id; it is read back by the name just sent.
            int id = catalogue(pos.server, "products", "name", "Какао").get("id").getAsInt();
            // idObjekt turns to the new id once the editor has reopened the saved product.
            pos.waitFor(() -> editor.idObjekt == id);
            assertEquals("Какао", new Item().getFromBase(id, pos.activity).getName());
            // reopened with its unit, which a second save keeps
            assertEquals("шт", ((Spinner) editor.linDocs.findViewById(R.id.spUnit)).getSelectedItem());
            ((EditText) editor.linDocs.findViewById(R.id.etName)).setText("Какао на молоке");
            pos.click(editor.linDocs.findViewById(R.id.btSend));
            pos.waitFor(() -> catalogue(pos.server, "products", "name", "Какао на молоке") != null);
            // Looked up by id, since the name has changed.
            assertEquals("шт", catalogue(pos.server, "products", "id", String.valueOf(id)).get("unit").getAsString());

            pos.click(editor.linDocs.findViewById(R.id.btOption));
            fill(R.id.etOption, "250 мл");
            fill(R.id.etPortion, "1");
            fill(R.id.etPrice, "120.5");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> Option.getFromBaseList(id, pos.activity).size() == 1);
            Option option = Option.getFromBaseList(id, pos.activity).get(0);
            JsonObject sent = catalogue(pos.server, "options", "optid", option.getOptid().toString());
            assertEquals(id, sent.get("pid").getAsInt());
            // The price typed as 120.5 reaches the server as 12050, the price times 100.
            assertEquals(12050, sent.get("price").getAsInt());

            pos.click(editor.linDocs.findViewById(R.id.btBack));
            // btBack with its dialog confirmed deletes the open product.
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> catalogue(pos.server, "products", "id", String.valueOf(id)) == null);
            assertNull(catalogue(pos.server, "options", "pid", String.valueOf(id)));
            // The product must also leave category 1's list in the local catalogue, and its
            // options must leave the local base.
            pos.waitFor(() -> names(CafeMenu.getProductListByCategory(1, pos.activity)).indexOf("Какао на молоке") < 0);
            assertTrue(Option.getFromBaseList(id, pos.activity).isEmpty());
        }
    }

    /** A unit kept as its code reopens under its name and is saved as it was; an option's price
     *  that is no number sends nothing. */
    @Test
    public void aUnitKeptAsItsCodeIsSavedAsItWasAndAPriceThatIsNoNumberSendsNothing() throws Exception {
        try (Pos pos = Pos.demo()) {
            // Item 102 is changed in the local base before the PIN login, so the editor lists it
            // with unit "9" from the start.
            Item tea = new Item().getFromBase(102, pos.activity);
            tea.setUnit("9");                                   // мл, by the code the form sends
            tea.saveToBase(pos.activity);
            pos.enterPin("Администратор", Pos.PIN);
            pos.waitFor(() -> pos.fragment("product") != null);
            ProductFragment editor = (ProductFragment) pos.fragment("product");
            openProduct(pos, editor, "Чай черный");
            assertEquals("мл", ((Spinner) editor.linDocs.findViewById(R.id.spUnit)).getSelectedItem());
            pos.click(editor.linDocs.findViewById(R.id.btSend));
            // The wait also needs the latest dialog gone, so the send has finished before the
            // option dialog opens.
            pos.waitFor(() -> "мл".equals(catalogue(pos.server, "products", "id", "102").get("unit").getAsString())
                    && !ShadowDialog.getLatestDialog().isShowing());

            pos.click(editor.linDocs.findViewById(R.id.btOption));
            fill(R.id.etOption, "500 мл");
            fill(R.id.etPortion, "1");
            // Not a number: the dialog is confirmed, but the null check below expects nothing on
            // the server.
            fill(R.id.etPrice, "1.2.3");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            // row returns the parent of the matching text; its parent again is the row that takes
            // the click.
            pos.click((View) row(editor, "порция").getParent());
            // Times 100 as in the first test, 99999999999 exceeds Integer.MAX_VALUE (2147483647);
            // this option, checked below as optid 1003, must keep its server price of 9000.
            fill(R.id.etPrice, "99999999999");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            assertNull(catalogue(pos.server, "options", "opt", "500 мл"));
            assertEquals(9000, catalogue(pos.server, "options", "optid", "1003").get("price").getAsInt());
        }
    }

    @Test
    public void scannedBarcodeIsBoundToAnOptionAndDeletedAgain() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            ProductFragment editor = (ProductFragment) pos.fragment("product");
            openProduct(pos, editor, "Кофе американо");
            // The code goes to BarcodeProcess as a scan; the first dialog is confirmed, then the
            // option row "200 мл" is chosen and confirmed.
            pos.activity.BarcodeProcess("4607000000019");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.click((View) row(editor, "200 мл").getParent());
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> catalogue(pos.server, "barcodes", "code", "4607000000019") != null);
            assertEquals(1001, catalogue(pos.server, "barcodes", "code", "4607000000019").get("opt").getAsInt());
            assertEquals(Integer.valueOf(1001), new Barcode().getFromBase("4607000000019", pos.activity).getOpt());

            // Tapping the barcode's own row and confirming deletes it.
            pos.click(row(editor, "4607000000019"));
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> catalogue(pos.server, "barcodes", "code", "4607000000019") == null);
            // Once the row is gone, getFromBase still returns an object, with a null code.
            pos.waitFor(() -> new Barcode().getFromBase("4607000000019", pos.activity).getCode() == null);
            pos.waitFor(() -> row(editor, "4607000000019") == null);
        }
    }

    @Test
    public void galleryPhotoIsUploadedForTheProduct() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            ProductFragment editor = (ProductFragment) pos.fragment("product");
            openProduct(pos, editor, "Кофе американо");
            pickPhoto(pos, editor);
            // Waits on the local photo path; by then the server's row holds the same path.
            pos.waitFor(() -> new Item().getFromBase(101, pos.activity).getPhoto().length() > 0);
            assertEquals("/photo/1001prod101.jpg", catalogue(pos.server, "products", "id", "101").get("photo").getAsString());
            assertEquals("/photo/1001prod101.jpg", new Item().getFromBase(101, pos.activity).getPhoto());
        }
    }

    @Test
    public void unknownBarcodeCanBeAskedForAsANewProductOfTheChosenGroup() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            pos.waitFor(() -> ((ProductFragment) pos.fragment("product")).linDocs.getChildCount() > 0);
            pos.activity.BarcodeProcess("4607000000026");
            // The neutral button sends a product query to the server and does not create the
            // product here.
            pos.dialogButton(DialogInterface.BUTTON_NEUTRAL);
            pos.waitFor(() -> pos.server.stored("productQueries").size() == 1);
            JsonObject query = pos.server.stored("productQueries").get(0).getAsJsonObject();
            assertEquals("4607000000026", query.get("barcode").getAsString());
            assertEquals(1, query.get("category").getAsInt());
            pos.waitFor(() -> "запрос товара отправлен продавцу".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    /** A token the server does not know is answered "token": the error is shown, nothing is deleted. */
    @Test
    public void badTokenShowsTheAuthorisationErrorAndKeepsTheProduct() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            // Token "1" is saved both on cafeInfo and in the base, so the delete goes with a token
            // the server does not know.
            pos.activity.cafeInfo.setToken("1");
            pos.activity.cafeInfo.saveToBase(pos.activity);
            ProductFragment editor = (ProductFragment) pos.fragment("product");
            openProduct(pos, editor, "Чай черный");
            pos.click(editor.linDocs.findViewById(R.id.btBack));
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> "Ошибка авторизации".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("Чай черный", new Item().getFromBase(102, pos.activity).getName());
            assertTrue(catalogue(pos.server, "products", "id", "102") != null);
            // The latest dialog may be null or a dismissed one; either passes.
            Dialog wait = ShadowDialog.getLatestDialog();
            assertFalse(wait != null && wait.isShowing());
        }
    }

    /** A product the server does not know: its delete is refused, the product stays, the wait ends. */
    @Test
    public void deleteRefusedByTheServerKeepsTheProduct() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            // Product 999 exists only in the local base, so the server refuses what is sent for
            // it.
            ProductFragment editor = unknownProduct(pos);
            pos.click(editor.linDocs.findViewById(R.id.btBack));
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Чай зеленый", new Item().getFromBase(999, pos.activity).getName());
        }
    }

    /** A product the server does not know: its new option and its photo are refused, each wait ends. */
    @Test
    public void optionAndPhotoRefusedByTheServerEndTheWait() throws Exception {
        try (Pos pos = Pos.login("Администратор")) {
            ProductFragment editor = unknownProduct(pos);
            pos.click(editor.linDocs.findViewById(R.id.btOption));
            fill(R.id.etOption, "250 мл");
            fill(R.id.etPortion, "1");
            fill(R.id.etPrice, "120.5");
            pos.dialogButton(DialogInterface.BUTTON_POSITIVE);
            pos.waitFor(() -> "Ошибка".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Option.getFromBaseList(999, pos.activity).isEmpty());

            pickPhoto(pos, editor);
            // The wait dialog shows first, then closes once the refusal arrives.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            pos.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    /** A local product, "Чай зеленый" (999), that the server does not have, open in the editor. */
    private static ProductFragment unknownProduct(Pos pos) {
        // Item 102 is read and saved under id 999 with another name.
        Item local = new Item().getFromBase(102, pos.activity);
        local.setId(999);
        local.setName("Чай зеленый");
        local.saveToBase(pos.activity);
        // The editor is reached again through settings, so its list is built anew and includes
        // 999.
        shadowOf(pos.activity).clickMenuItem(R.id.action_settings);
        pos.waitFor(() -> pos.fragment("settings") != null && pos.fragment("settings").isVisible());
        pos.click(pos.fragment("settings").getView().findViewById(R.id.btProduct));
        pos.waitFor(() -> pos.fragment("product").isVisible());
        ProductFragment editor = (ProductFragment) pos.fragment("product");
        openProduct(pos, editor, "Чай зеленый");
        return editor;
    }

    /** A picture chosen from the gallery for the product open in the editor. */
    private static void pickPhoto(Pos pos, ProductFragment editor) throws Exception {
        shadowOf(pos.activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric installs no providers of the manifest; the editor shows the photo with Picasso.
        Robolectric.setupContentProvider(PicassoProvider.class);
        pos.click(editor.linDocs.findViewById(R.id.ivPhoto));
        // Position 1 is the second entry of the chooser list, the gallery.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        pos.idle();
        // A real 40 by 30 JPEG at quality 90, so the picked picture can be decoded.
        File jpeg = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves this file's stream for the picked Uri.
        shadowOf(pos.activity.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg));
        // getNextStartedActivity takes the intent the editor started, and receiveResult hands it
        // back with RESULT_OK and the Uri, as the gallery would.
        shadowOf(pos.activity).receiveResult(shadowOf(pos.activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(picked));
    }

    private static void openProduct(Pos pos, ProductFragment editor, String name) {
        pos.waitFor(() -> editor.linDocs.getChildCount() > 0);
        // Clicks the first row whose tvName equals the name exactly; no match fails with
        // AssertionError.
        for (int i = 0; i < editor.linDocs.getChildCount(); i++) {
            View row = editor.linDocs.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                pos.click(row);
                return;
            }
        }
        throw new AssertionError("no product " + name);
    }

    /** The row around the text shown in the editor, or null. */
    private static View row(ProductFragment editor, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches case-insensitively by containment, so "200 мл" would also match "1200
        // мл"; the first match is taken and its parent returned.
        editor.linDocs.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }

    /**
     * The field is looked up in the dialog shown last, so the option dialog must be that one.
     */
    private static void fill(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    private static ArrayList<String> names(ArrayList<Item> items) {
        ArrayList<String> names = new ArrayList<>();
        for (Item item : items) names.add(item.getName());
        return names;
    }

    /** The row of the server's catalogue list whose key has this value, or null. */
    static JsonObject catalogue(VendorServer server, String list, String key, String value) {
        // Only the first stored catalogue is read; the search is linear and returns the first
        // match.
        JsonObject catalogue = server.stored("catalogue").get(0).getAsJsonObject();
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            // Rows without the key or with JSON null are skipped; values compare as strings, so
            // numbers are passed as text, e.g. id 102 as "102".
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }
}
