package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's modal dialog. The static setters take the dialog, then a string resource, a text and,
 * where there is one, an action; their last int marks which of those the caller left out: 1 the
 * resource, 2 the text, 4 the action. A text that is left out comes from the resource.
 */
public class InfoDialog extends AlertDialog {
    private static final int TEXT_LEFT_OUT = 2;
    private static final int ACTION_LEFT_OUT = 4;

    /** leftOut 2 marks the theme as left out: the context's default dialog theme is used. */
    public InfoDialog(Context context, Integer themeResId, int leftOut) {
        super(context, (leftOut & 2) != 0 ? 0 : themeResId);
    }

    public static void title(InfoDialog dialog, Integer res, CharSequence text, int leftOut) {
        dialog.setTitle(text(dialog, res, text, leftOut));
    }

    /** The action, when given, is applied to the dialog once the message is set. */
    public static void message(InfoDialog dialog, Integer res, CharSequence text,
            SingleArgFunction<? super InfoDialog, UnitValue> action, int leftOut) {
        dialog.setMessage(text(dialog, res, text, leftOut));
        if ((leftOut & ACTION_LEFT_OUT) == 0) {
            action.invoke(dialog);
        }
    }

    public static void positiveButton(InfoDialog dialog, Integer res, CharSequence text,
            SingleArgFunction<? super InfoDialog, UnitValue> action, int leftOut) {
        button(dialog, BUTTON_POSITIVE, res, text, action, leftOut);
    }

    public static void negativeButton(InfoDialog dialog, Integer res, CharSequence text,
            SingleArgFunction<? super InfoDialog, UnitValue> action, int leftOut) {
        button(dialog, BUTTON_NEGATIVE, res, text, action, leftOut);
    }

    public void cancelable(boolean cancelable) {
        setCancelable(cancelable);
    }

    /** A click runs the action given the dialog; a button without one just closes it. */
    private static void button(final InfoDialog dialog, int which, Integer res, CharSequence text,
            final SingleArgFunction<? super InfoDialog, UnitValue> action, int leftOut) {
        DialogInterface.OnClickListener listener = null;
        if ((leftOut & ACTION_LEFT_OUT) == 0) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    action.invoke(dialog);
                }
            };
        }
        dialog.setButton(which, text(dialog, res, text, leftOut), listener);
    }

    private static CharSequence text(InfoDialog dialog, Integer res, CharSequence text, int leftOut) {
        return (leftOut & TEXT_LEFT_OUT) != 0 ? dialog.getContext().getText(res) : text;
    }
}
