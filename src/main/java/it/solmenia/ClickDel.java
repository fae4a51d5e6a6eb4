/*
 * On click, a yes/no dialog opens. On yes, the run whose id equals the clicked view's id is
 * deleted through eliminaRun. Then the first table row with that same id is removed and a toast
 * confirms. Both steps assume the clicked view and its table row carry the run id as their view
 * id.
 */
package it.solmenia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.Toast;

public class ClickDel implements View.OnClickListener {
	public static final String IDRUN = "it.racetime.IDRUN";
	private TableLayout tabella;
	private DatabaseHandler db;
	private View label;
	public ClickDel(TableLayout tabella) {
		this.tabella=tabella;
	}
	@Override
	public void onClick(View label) {
		// A new DatabaseHandler is created on every click.
		db= new DatabaseHandler(label.getContext());
		// Kept in a field because the dialog listener runs later and reads it. A second click
		// before the answer replaces it.
		this.label=label;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					db.eliminaRun(ClickDel.this.label.getId());
					// The search stops at the first match. If no row matches, the database
					// deletion still happens and the table is left unchanged.
					for(int i=0;i<tabella.getChildCount();i++){
						if(tabella.getChildAt(i).getId()==ClickDel.this.label.getId()){
							tabella.removeViewAt(i);
							break;
						}
					}
					Toast.makeText(ClickDel.this.label.getContext(), ClickDel.this.label.getContext().getString(R.string.eliminato),Toast.LENGTH_SHORT).show();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(label.getContext());
		builder.setMessage(label.getContext().getString(R.string.sicurorun)).setPositiveButton(label.getContext().getString(R.string.si), dialogClickListener)
		.setNegativeButton(label.getContext().getString(R.string.no), dialogClickListener).show();
	}

}
