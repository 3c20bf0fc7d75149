/*
 * Drives the kids lock dialog through Robolectric and checks the one result line it sends to the
 * Unity object named in the call. The product of the two shown operands sends result true. A wrong
 * answer, the close button and the back key each send result false and leave the dialog closed.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import kr.co.sysavan.kidslock.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KidsLockTest extends BridgeTestBase {
    private static final String FAILURE = "UnitySendMessage(Game, OnKidsLockResult, {\"result\":false})";
    /**
     * Indexed by digit value, so KEYS[3] is the key for 3.
     */
    private static final int[] KEYS = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};

    /** Opens the kids lock, types the answer with the number keys and returns what reached Unity. */
    private List<String> answer(int offset) throws Exception {
        assertTrue(unity.call("showKidsLock Game").isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tests treat the product of the two operands as the right answer; for example, 7 and
        // 8 give 56.
        int left = Integer.parseInt(((TextView) dialog.findViewById(R.id.operand_left)).getText().toString());
        int right = Integer.parseInt(((TextView) dialog.findViewById(R.id.operand_right)).getText().toString());
        List<String> sent = unity.sentDuring(() -> {
            // Offset 0 types the product and offset 1 types one more, so 56 clicks num5 then num6,
            // and 57 clicks num5 then num7; digit - '0' turns each character into its index in
            // KEYS.
            for (char digit : String.valueOf(left * right + offset).toCharArray()) {
                dialog.findViewById(KEYS[digit - '0']).performClick();
            }
        });
        assertFalse(dialog.isShowing());
        return sent;
    }

    @Test
    public void theRightAnswerSendsTheKidsLockSuccess() throws Exception {
        assertEquals(List.of("UnitySendMessage(Game, OnKidsLockResult, {\"result\":true})"), answer(0));
    }

    @Test
    public void aWrongAnswerClosesItAndSendsTheKidsLockFailure() throws Exception {
        assertEquals(List.of(FAILURE), answer(1));
    }

    @Test
    public void closeAndBackSendTheKidsLockFailure() throws Exception {
        unity.call("showKidsLock Game");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of(FAILURE), unity.sentDuring(() -> dialog.findViewById(R.id.close).performClick()));
        assertFalse(dialog.isShowing());

        unity.call("showKidsLock Game");
        assertEquals(List.of(FAILURE), unity.call("back"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
