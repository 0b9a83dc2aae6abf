/*
 * Builds two kinds of UI from stored settings: AlertDialogs set up through the fluent
 * DialogBuilder, and PopupWindows sized and placed by PopupBuilder. Each builder keeps its
 * settings in fields and creates the platform object inside a Runnable passed to runOnUiThread, so
 * the show methods can be called from any thread. The created dialog or popup is cached in the
 * builder and reused by later show calls. Throwables raised while showing are printed, not
 * rethrown.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;

import de.oblelia.epaper.R;

public class DialogFactory {
	public DialogFactory(){
	}

	@NonNull
	public DialogBuilder newDialogFromRes(int msg_res_id){
		// The string is resolved through the application object when this is called, not when the
		// dialog is shown.
		return new DialogBuilder(App.get().getString(msg_res_id));
	}
	@NonNull
	public DialogBuilder newDialog(CharSequence message){
		return new DialogBuilder(message);
	}
	@NonNull
	public PopupBuilder newPopup(View view, int width, int height, int verticalOffset, int horizontalOffset){
		return new PopupBuilder(view,width,height,verticalOffset,horizontalOffset);
	}
	/**
	 * Non-static inner class, so it needs a DialogFactory instance. It holds the content view and
	 * sizing values until the first show creates the popup.
	 */
	public class PopupBuilder{
		private View contentView;
		private int width;
		private int height;
		/**
		 * Stays null until the first show call. After that the same popup, with its first measured
		 * size, is reused, so later location changes do not resize it.
		 */
		private PopupWindow popup;
		private int verticalOffset;
		private int horizontalOffset;
		public PopupBuilder(View view, int width, int height, int verticalOffset, int horizontalOffset){
			this.contentView=view;
			this.width=width;
			this.height=height;
			this.verticalOffset=verticalOffset;
			this.horizontalOffset=horizontalOffset;
		}
		@NonNull
		public PopupWindow createPopup(Activity activity, View location){
			Point display_size=new Point();
			activity.getWindowManager().getDefaultDisplay().getSize(display_size);
			int w=width;
			int h=height;

			if(width > 0){
				w=Math.min(width + horizontalOffset * 2,display_size.x);
			}
			if(height > 0){
				h=Math.min(height + verticalOffset * 3,display_size.y);
			}
			// With an anchor, the height is clamped to the space below the anchor instead of the
			// full screen height. Example: screen height 1920, anchor at y=1700 with height 100,
			// so h=min(224,120)=120. If that space is negative, h stays negative and falls through
			// to the unspecified spec below.
			if(location!=null && height > 0){
				int[] pos=new int[2];
				location.getLocationInWindow(pos);
				int x=pos[0];
				int y=pos[1];
				h=Math.min(height + verticalOffset * 3,display_size.y - y - location.getMeasuredHeight());
			}
			// A spec of 0 is UNSPECIFIED mode, so a dimension that is not positive lets the
			// content view pick its own size.
			int w_spec=0;
			int h_spec=0;
			if(w > 0){
				w_spec=View.MeasureSpec.makeMeasureSpec(w,View.MeasureSpec.EXACTLY);
			}
			if(h > 0){
				h_spec=View.MeasureSpec.makeMeasureSpec(h,View.MeasureSpec.EXACTLY);
			}
			contentView.measure(w_spec,h_spec);
			// The third argument makes the popup focusable. The popup takes the measured size,
			// which can differ from w and h when a spec was unspecified.
			popup=new PopupWindow(contentView,contentView.getMeasuredWidth(),contentView.getMeasuredHeight(),true);
			return popup;
		}
		/**
		 * Horizontal gravity aligns the popup to the anchor's centre or right edge. Example:
		 * anchor width 400 and content width 320 give x=40 for CENTER_HORIZONTAL and x=80 for
		 * RIGHT. Vertical gravity shifts the popup up by verticalOffset, plus the full anchor
		 * height for TOP or half of it for CENTER_VERTICAL.
		 */
		public void showAsDropDown(final Activity activity, final View anchor_view, final int gravity){
			if(contentView==null){
				return;
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					try{
						if(popup==null){
							popup=createPopup(activity,anchor_view);
						}
						int x=0;
						int y=0;
						if(anchor_view!=null && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.CENTER_HORIZONTAL){
							x=anchor_view.getMeasuredWidth()/2 - contentView.getMeasuredWidth()/2;
						}else if(anchor_view!=null && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK)==Gravity.RIGHT){
							x=anchor_view.getMeasuredWidth() - contentView.getMeasuredWidth();
						}
						if(anchor_view!=null && (gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.BOTTOM){
							y=-verticalOffset;
						}else if(anchor_view!=null && (gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.TOP){
							y=-verticalOffset - anchor_view.getMeasuredHeight();
						}else if(anchor_view!=null && (gravity & Gravity.VERTICAL_GRAVITY_MASK)==Gravity.CENTER_VERTICAL){
							y=-verticalOffset - anchor_view.getMeasuredHeight()/2;
						}
						// TOP|LEFT makes x and y plain offsets from the anchor's lower-left
						// corner, so the gravity math above does all the alignment.
						popup.showAsDropDown(anchor_view,x,y,Gravity.TOP | Gravity.LEFT);
					}catch(Throwable th){
						th.printStackTrace();
					}
				}
			});
		}
		/**
		 * Uses the anchor view only to reach a window and places the popup by gravity with no
		 * extra offset. The popup is created without a location, so its height is clamped only to
		 * the screen.
		 */
		public void showAtLocation(final Activity activity, final View anchor_view, final int gravity){
			if(contentView==null){
				return;
			}
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					try{
						if(popup==null){
							popup=createPopup(activity,null);
						}
						popup.setAnimationStyle(R.style.AppTheme_ModalDialog_Window);
						popup.showAtLocation(anchor_view,gravity,0,0);
					}catch(Throwable th){
						th.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Implements Runnable so the builder itself can be posted as the delayed auto-dismiss
	 * callback.
	 */
	public class DialogBuilder implements Runnable {
		protected CharSequence message;
		protected CharSequence title;
		protected CharSequence positiveText;
		protected CharSequence negativeText;
		protected CharSequence neutralText;
		protected String positiveEvent;
		protected String negativeEvent;
		protected String neutralEvent;
		protected Object positiveEventArg;
		protected Object negativeEventArg;
		protected Object neutralEventArg;
		protected Runnable positiveAction;
		protected Runnable negativeAction;
		protected Runnable neutralAction;
		/**
		 * Kept between show calls and rebuilt only when missing or created for another activity.
		 * Setter changes made after the first show are not applied to a reused dialog.
		 */
		protected AlertDialog dialog;
		protected boolean notCancelable=false;
		/**
		 * Delay in milliseconds before run() dismisses the shown dialog. Zero or less turns
		 * auto-dismiss off.
		 */
		protected int autoDismissDelay=0;


		public DialogBuilder(CharSequence message){
			this.message=message;
		}

		/**
		 * For each button, a Runnable takes priority over an event name. With neither set, the
		 * listener is null, so a click only closes the dialog. A button is added only when its
		 * text is non-null.
		 */
		protected AlertDialog createDialog(Activity activity){
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			if(message!=null){
				builder.setMessage(message);
			}
			if(title!=null){
				builder.setTitle(title);
			}
			if(positiveText!=null){
				if(positiveAction!=null){
					builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							positiveAction.run();
						}
					});
				}else if(positiveEvent==null){
					builder.setPositiveButton(positiveText,null);
				}else{
					builder.setPositiveButton(positiveText,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							EventBus.post(positiveEvent,positiveEventArg);
						}
					});
				}
			}
			if(negativeText!=null){
				if(negativeAction!=null){
					builder.setNegativeButton(negativeText,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							negativeAction.run();
						}
					});
				}else if(negativeEvent==null){
					builder.setNegativeButton(negativeText,null);
				}else{
					builder.setNegativeButton(negativeText,new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							EventBus.post(negativeEvent,negativeEventArg);
						}
					});
				}
			}
			// Unlike the other two buttons, a single setNeutralButton call covers all three cases,
			// because the listener may stay null.
			if(neutralText!=null){
				DialogInterface.OnClickListener action=null;
				if(neutralAction!=null){
					action=new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							neutralAction.run();
						}
					};
				}else if(neutralEvent!=null){
					action=new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,int which){
							EventBus.post(neutralEvent,neutralEventArg);
						}
					};
				}
				builder.setNeutralButton(neutralText,action);
			}
			// setCancelable(false) blocks the back key. Blocking taps outside the dialog needs the
			// separate call on the created dialog below.
			if(notCancelable){
				builder.setCancelable(false);
			}
			AlertDialog alertDialog=builder.create();
			if(notCancelable){
				alertDialog.setCanceledOnTouchOutside(false);
			}
			return alertDialog;
		}
		@NonNull
		public DialogBuilder setNotCancelable(boolean not_cancelable){
			this.notCancelable=not_cancelable;
			return this;
		}

		@NonNull
		public DialogBuilder setNeutralButton(CharSequence text, Runnable action){
			this.neutralText=text;
			this.neutralAction=action;
			this.neutralEvent=null;
			this.neutralEventArg=null;
			return this;
		}

		@NonNull
		public DialogBuilder setNegativeButton(CharSequence text, Runnable action){
			this.negativeText=text;
			this.negativeAction=action;
			this.negativeEvent=null;
			this.negativeEventArg=null;
			return this;
		}

		@NonNull
		public DialogBuilder setPositiveButton(CharSequence text, Runnable action){
			this.positiveText=text;
			this.positiveAction=action;
			this.positiveEvent=null;
			this.positiveEventArg=null;
			return this;
		}

		/**
		 * The dialog is tied to the window of the activity it was built for, so it is rebuilt when
		 * shown in a different activity.
		 */
		public void show(final Activity activity){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					try{
						if(dialog==null || dialog.getContext()!=activity){
							dialog=createDialog(activity);
						}
						dialog.show();
						if(autoDismissDelay > 0){
							// Posts this builder to the decor view, so its run() dismisses the
							// dialog after the delay.
							activity.getWindow().getDecorView().postDelayed(DialogBuilder.this,autoDismissDelay);
						}
					}catch(Throwable th){
						th.printStackTrace();
					}
				}
			});
		}
		@Override
		public void run(){
			try {
				dialog.dismiss();
			} catch (Throwable th){
				// the dialog may not have been created yet
			}
		}
	}
}
