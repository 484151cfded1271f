/*
 * A row view for one terminal in a list. Its long-press menu lets the user delete or rename the
 * terminal, and each choice is passed to an OptListener. A row counts as an IPC row when the name
 * of its TerminalModel equals the wvr_ipc_lable string. Such rows take their title from the
 * MountDevice and have no rename option; the other rows use the SitModel alias. The model setters
 * and setOptListener must all be called before the first long press, because the dialogs read
 * those fields directly.
 */
package hsl.p2pipcam.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hsl.p2pipcam.bean.SitModel;
import hsl.p2pipcam.bean.TerminalModel;
import hsl.p2pipcam.manager.MountDevice;

import security.ipcam.R;

public class TerminalSubView {

	/**
	 * Root layout of the row, and the view that receives the long press.
	 */
	private LinearLayout sub_item;
	private View view;
	private ImageView iconItem;
	private TextView nameItem;
	private TextView didItem;
	private Context context;
	/**
	 * The menu dialog is kept in a field so its item click handlers can dismiss it.
	 */
	private Dialog dialog;
	private MountDevice mountDevice;
	private TerminalModel terminalModel;
	private SitModel sitModel;
	private OptListener optListener;

	public void setOptListener(OptListener optListener) {
		this.optListener = optListener;
	}

	public TerminalSubView(Context context) {
		this.context = context;
		view = LayoutInflater.from(context).inflate(R.layout.wvr_terminal_sub_item, null);
		iconItem = (ImageView) view.findViewById(R.id.icon_item);
		nameItem = (TextView) view.findViewById(R.id.name_item);
		didItem = (TextView) view.findViewById(R.id.did_item);
		sub_item = (LinearLayout) view.findViewById(R.id.sub_item);
		sub_item.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				virbate();
				showMeunDialog();
				// Returning false leaves the long click not marked as consumed.
				return false;
			}
		});
	}

	private void virbate() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(200);
	}

	private void showMeunDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.wvr_sub_item_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView delete_item = (TextView) view.findViewById(R.id.delete_item);
		TextView rename_item = (TextView) view.findViewById(R.id.rename_item);
		dialog = new Dialog(context, R.style.dialog_sty);
		// This name test is the only thing that tells IPC rows from the other terminal rows;
		// showDeleteDialog repeats the same test.
		if(terminalModel.getName().equals(context.getResources().getString(R.string.wvr_ipc_lable))){
			title.setText(mountDevice.getName());
			// IPC rows have no alias to edit, so only delete is offered.
			rename_item.setVisibility(View.GONE);
		}else{
			title.setText(sitModel.getAlias());
		}
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(true);
		// The content is added to a dialog of the custom style, sized to fit what it wraps.
		dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.show();
		delete_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showDeleteDialog();
			}
		});

		rename_item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				renameDialog();
			}
		});
	}

	private void showDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.del_alert);
		builder.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// The same name test chooses which delete callback runs, so it matches the title
				// shown in the menu.
				if(terminalModel.getName().equals(context.getResources().getString(R.string.wvr_ipc_lable))){
					optListener.deleteIPC(mountDevice , terminalModel);
				}else{
					optListener.deleteTerminal(terminalModel , sitModel);
				}
			}
		});
		// A null listener means the cancel button only closes the alert.
		builder.setNegativeButton(R.string.str_cancel, null);
		builder.show();
	}

	private void renameDialog() {
		View view = LayoutInflater.from(context).inflate(R.layout.rename_dialog, null);
		final EditText nameItem = (EditText) view.findViewById(R.id.rename_et);
		Button ok = (Button) view.findViewById(R.id.ok_btn);
		Button cancel = (Button) view.findViewById(R.id.cancel_btn);
		// The field starts with the current alias so the user edits rather than retypes it.
		nameItem.setText(sitModel.getAlias());
		// A local dialog separate from the menu field, so the rename handlers close only this one.
		final Dialog dialog = new Dialog(context, R.style.dialog_sty);
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(true);
		dialog.addContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.show();
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String alias = nameItem.getText().toString();
				// An empty entry leaves the dialog open and changes nothing.
				if (!TextUtils.isEmpty(alias)) {
					dialog.dismiss();
					// The alias is changed on the shared SitModel before the callback, so the
					// listener already sees the new name.
					sitModel.setAlias(alias);
					optListener.reNameTerminal(terminalModel, sitModel);
				}
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void setTerminalModel(TerminalModel terminalModel) {
		this.terminalModel = terminalModel;
	}

	public void setMountDevice(MountDevice mountDevice) {
		this.mountDevice = mountDevice;
	}

	public ImageView getIconItem() {
		return iconItem;
	}

	public TextView getNameItem() {
		return nameItem;
	}

	public TextView getDidItem() {
		return didItem;
	}

	public View getView() {
		return view;
	}

	public void setSitModel(SitModel sitModel) {
		this.sitModel = sitModel;
	}

	public LinearLayout getSub_item() {
		return sub_item;
	}

	/**
	 * Implemented by the list's owner to carry out the delete and rename choices made in the
	 * dialogs.
	 */
	public interface OptListener {
		void deleteIPC(MountDevice mountDevice , TerminalModel terminalModel);
		void deleteTerminal(TerminalModel terminalModel , SitModel sitModel);
		void reNameTerminal(TerminalModel terminalModel , SitModel sitModel);
	}
}
