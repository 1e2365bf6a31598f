// Stand-in for the host IDE's relogin dialog: a plain SWT shell with OK and Cancel; open() returns 0 for OK.
package org.talend.repository.ui.login;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LoginWithSSODialog {

    private final Shell parent;

    private int result = 1;

    public LoginWithSSODialog(Shell parent) {
        this.parent = parent;
    }

    public int open() {
        Display display = Display.getDefault();
        Shell shell = new Shell(parent);
        shell.setLayout(new RowLayout());
        new Label(shell, SWT.NONE).setText("Session expired: sign in again?");
        addButton(shell, "OK", 0);
        addButton(shell, "Cancel", 1);
        shell.pack();
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return result;
    }

    private void addButton(Shell shell, String text, int value) {
        Button button = new Button(shell, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> {
            result = value;
            shell.dispose();
        });
    }
}
