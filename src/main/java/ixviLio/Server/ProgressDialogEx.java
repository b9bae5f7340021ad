/*
 * Shows a sync progress dialog for a Syncer and refreshes it by polling the syncer's ProgressData
 * every 1000 ms through a Handler. The dialog starts in spinner mode, showing only title and
 * description. It switches once to a progress-bar layout when the data stops reporting a spinner,
 * and never switches back. In verbose mode it also shows the description and rotating tips. The
 * cancel button asks for confirmation before killing the syncer. Once setEndUI has run, the same
 * button closes the dialog directly and notifies the listener given to setCloseDialogListener.
 */
package ixviLio.Server;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;

import ixviLio.Const;
import ixviLio.Util.Andr.LoadingImage;
import ixviLio.Util.Andr.MyDialog;
import ixviLio.Util.Andr.TextViewEx;
import ixviLio.Util.DosaMix.Msg;
import ixviLio.Util.DosaMix.U;
import ixviLio.jenwen.kidcards.free.R;

import java.security.InvalidParameterException;

public class ProgressDialogEx {
	/* From creator */
	
	private Activity activity = null;
	private Syncer syncer = null;
	private int lang = 0;
	
	/* UI */
	
	private Dialog dialog = null;
	private TextViewEx title = null;
	private TextViewEx desc = null;
	
	private TextViewEx tips = null;
	private long lastChangeTips = 0;
	
	private View ll_progress = null;
	private ProgressBar progressBar = null;
	private TextViewEx progressNum = null;
	private TextViewEx size = null;
	private Button cancelBtn = null;
	
	private Dialog warningDialog = null;
	
	private View.OnClickListener userCloseDialogListener = null;
	
	/* Controls */
	
	private boolean isVerbose = false;
	
	private boolean userWantsToCancel = false;
	private boolean hasBeenDismissed = false;
	private boolean isSpinnerDialog = true;
	
	private ProgressData progress = null;

	private int idxTips = 0;
	
	/* Handler */
	
	private final Handler h = new Handler();
	/**
	 * Each run refreshes and then reposts itself, so one chain polls every second until the
	 * callbacks are removed. If refreshData throws, the repost is skipped and polling stops.
	 */
	private final Runnable r = new Runnable() {
		@Override
		public void run() {
			try {
				refreshData();
				startStopRefreshRunnable(true);
			}
			catch( Exception e ) {
				U.dumpException(activity, e);
			}
		}
	};
	
	/* 	
	 * Constructor and destructor */
	
	public ProgressDialogEx(Activity act, Syncer syr) {
		
		// Fails before any field is assigned, so a null activity or syncer never reaches the
		// dialog setup.
		if( act==null  || syr==null ) {
			throw new InvalidParameterException();
		}
		
		// Setup failures are logged through U.dumpException instead of being thrown to the caller.
		try {
			activity = act;
			syncer = syr;
			lang = Const.getPrefLang(activity);
			
			/* Dialog */
			
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.sync_progress_dialog);
			dialog.setCanceledOnTouchOutside(false);
			
			/* Text */
			
			title = (TextViewEx)dialog.findViewById(R.id.title);
			desc = (TextViewEx)dialog.findViewById(R.id.desc);
			
			tips = (TextViewEx)dialog.findViewById(R.id.tips);
			
			/* Progress bar */
			
			ll_progress = dialog.findViewById(R.id.layout_progress_bar);
			progressBar = (ProgressBar)dialog.findViewById(R.id.progress_bar);
			progressNum = (TextViewEx)dialog.findViewById(R.id.progress_num);
			size = (TextViewEx)dialog.findViewById(R.id.size);
			
			/* Button */
			
			cancelBtn = (Button)dialog.findViewById(R.id.btn);
			
			/* Presentation */
			
			isVerbose = Const.isVerbose(act);
			
			// Initial title shown until the first poll, which runs 1000 ms after the dialog
			// appears.
			title.setText( Msg.load(activity, R.array.msg_sync_Checking, lang) );
			cancelBtn.setText( Msg.load(activity, R.array.msg_cancel, lang) );
			cancelBtn.setOnClickListener( onAttemptCancel );
			dialog.show();
			
			/* Transfer */
			startStopRefreshRunnable(true);
		}
		catch( Exception e ) {
			U.dumpException(act, e);
		}
	}

	/*
	 * Action */
	
	public void setCloseDialogListener(View.OnClickListener closeDialogLis) {
		userCloseDialogListener = closeDialogLis;
	}

	public void refreshData() {

		// After setEndUI sets the flag, a run that still arrives ends the polling instead of
		// reading the syncer again.
		if( hasBeenDismissed ) {
			
			startStopRefreshRunnable(false);
		}
		else {

			/* Real time data */

			progress = syncer.getProgressData();
			
			/* Current dialog: is this dialog for spinner? */
			
			if( isSpinnerDialog ) {
				// This check happens only while still in spinner mode. Once the data reports a
				// non-spinner state the flag stays false, so the layout switch and the one-time
				// total size below run only once.
				isSpinnerDialog = progress.isSpinner();
				
				if( isSpinnerDialog ) {
					
					title.setText( progress.getTitle() );
					desc.setText( progress.getDesc() );
				}
				else {

					if( isVerbose ) {
						desc.setVisibility(View.VISIBLE);
						tips.setVisibility(View.VISIBLE);
					}
					else {
						// Outside verbose mode only the description is hidden; the tips view keeps
						// its layout visibility.
						desc.setVisibility(View.GONE);	
					}
					ll_progress.setVisibility(View.VISIBLE);
					size.setText( progress.getReadableTotalSize() );
				}
			}
			
			/* Refresh data */
			
			if( isSpinnerDialog ) {}
			else {
				
				/* Percentage */
				
				if( !isVerbose ) progress.resetPercentage();

				// Outside verbose mode, resetPercentage is called on the data before every read,
				// so the bar and the text below both show the value after that call.
				progressBar.setProgress(progress.getPercentage());
				progressBar.setSecondaryProgress(progress.getSecondaryPercentage());
	
				// For example, a percentage of 42 displays as "42%".
				progressNum.setText( progress.getPercentage() + "%" );

				/* Title */
				title.setText( progress.getTitle() );

				/* Desc and tips */
				
				if( isVerbose ) {
					
					if( !hasBeenDismissed ) progress.refreshProgressDesc(activity, lang);
					
					desc.setText( progress.getDesc() );
					
					// lastChangeTips starts at 0, so the first verbose refresh shows a tip at
					// once. Because polls come roughly 1000 ms apart, a tip set at one poll is
					// replaced about five polls later. idxTips wraps to 0 after the last entry of
					// Const.TipsCode.
					if( System.currentTimeMillis() - lastChangeTips > 4500 ) {
						tips.setText( Msg.load(activity, Const.TipsCode[idxTips], lang) );
						idxTips++;
						if( idxTips >= Const.TipsCode.length ) idxTips = 0;
						
						/* Animation */
						try {
		                	Animation fade_in = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
	            			tips.startAnimation(fade_in);
	            		}
	            		catch( Exception e ) {}
						
						lastChangeTips = System.currentTimeMillis();
					}
				}
			}
		}
	}
	
	public void setEndUI() {
		
		// Polling stops first so no queued run can interleave with the final refresh.
		startStopRefreshRunnable(false);
		// This refresh runs while hasBeenDismissed is still false, so the last syncer values reach
		// the screen. Setting the flag first would make refreshData only stop the runnable.
		refreshData();
		
		// From here on, onAttemptCancel skips the confirmation and closes the dialog directly.
		hasBeenDismissed = true;
		
		if( isVerbose ) {
			// progress was just assigned by the refreshData call above.
			if( progress.getEndingTip() != null )
				tips.setText( progress.getEndingTip() );
		}
		
		// An open cancel confirmation is closed, because the sync has already ended.
		if( warningDialog != null ) {
			warningDialog.dismiss();
			warningDialog = null;
		}
		
		cancelBtn.setText(Msg.load(activity, R.array.msg_close, lang));
		
		LoadingImage loadingImg = (LoadingImage) dialog.findViewById(R.id.loading_img);
		loadingImg.stopDefinedAnimation();
	}

	/**
	 * true queues one run 1000 ms later; false removes any pending runs of r from h.
	 */
	private void startStopRefreshRunnable(boolean startOrStop) {

		if( startOrStop )h.postDelayed(r, 1000);
		else h.removeCallbacks(r);
	}
	 
	/* 
	 * Show, dismiss */
	
	public void showDialog() {
		
		// Does nothing after dismissDialog, which sets dialog to null.
		if( dialog != null ) dialog.show();
	}
	
	public void dismissDialog() {
		
		startStopRefreshRunnable(false); // a closed dialog polls the syncer no more
		if( dialog != null ) {
			dialog.dismiss();
			dialog = null;
		}
		
		if( warningDialog != null ) {
			warningDialog.dismiss();
			warningDialog = null;
		}
	}
	
	/*
	 * Cancel sync */
	
	private void popupCancelWarning() {
		try {
			
			String title = Msg.load(activity, R.array.msg_sync_cancelWarningTitle, lang);
			String text = Msg.load(activity, R.array.msg_sync_cancelWarningBody, lang);
			String btn1text = Msg.load(activity, R.array.msg_yes, lang);
			String btn2text = Msg.load(activity, R.array.msg_no, lang);
			
			// Yes runs onCancelConfirm and No gets a null listener. The returned dialog is kept so
			// setEndUI and dismissDialog can close it.
			warningDialog = MyDialog.popupTwoBtn(activity, title, text, btn1text, onCancelConfirm, btn2text, null);
		}
		catch( Exception e ) {
			U.dumpException(activity, e);
		}
	}
	
	/* Listeners */
	
	final View.OnClickListener onAttemptCancel = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {
				// While the sync runs, the first press only asks for confirmation. After setEndUI,
				// or once userWantsToCancel is set, the press kills the syncer, dismisses the
				// dialog and passes the click on to the close listener.
				if( !userWantsToCancel && !hasBeenDismissed ) {
					popupCancelWarning();
				}
				else {
					Syncer.killSyncer(syncer, activity);
					dialog.dismiss();
					
					if( userCloseDialogListener != null )
						userCloseDialogListener.onClick(v);
				}
			}
			catch( Exception e ) {
				U.dumpException(activity, e);
			}
		}
	};
	

	final View.OnClickListener onCancelConfirm = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {
				// Records the confirmed cancel so a later press of the main button skips the
				// warning.
				userWantsToCancel = true;
				
				Syncer.killSyncer(syncer, activity);
				dialog.dismiss();
				
				if( userCloseDialogListener != null )
					userCloseDialogListener.onClick(v);
			}
			catch( Exception e ) {
				U.dumpException(activity, e);
			}
		}
	};
}
