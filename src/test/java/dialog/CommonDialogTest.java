/*
 * Shows a CommonDialog in a Robolectric activity with a title, a message and only a negative
 * button. It then checks the texts shown, that the positive button is GONE, and that clicking the
 * negative button runs its listener exactly once.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.yz.jdd.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    @Test
    public void showsItsTextsAndOnlyTheButtonsGivenRunTheirListeners() {
        final List<String> clicks = new ArrayList<>();
        // The dialog gets a real activity as its context; setup() takes that activity through
        // create, start and resume before the dialog is built.
        CommonDialog dialog = new CommonDialog(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setDialogTitle("请开启相关权限");
        dialog.setMessage("请务必开启相机权限!");
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("取消");
            }
        });
        dialog.show();

        assertEquals("请开启相关权限", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("请务必开启相机权限!", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_positive).getVisibility());
        TextView negative = (TextView) dialog.findViewById(R.id.dialog_negative);
        assertEquals("取消", negative.getText().toString());
        // performClick returns true only when a click listener was called, so this also proves the
        // listener was attached.
        assertTrue(negative.performClick());
        assertEquals("[取消]", clicks.toString());
    }
}
