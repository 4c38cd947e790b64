/*
 * Opens an external forum activity through a custom intent action, passing the forum id, and falls
 * back to a chain of dialogs when no activity handles that action. Choosing Yes in the question
 * dialog shows an info dialog whose OK launches a market search for the forum package, with an
 * error dialog if that launch fails too. Choosing No shows a plain notice. Both dialog helpers
 * wrap AlertDialog and put a do-nothing listener in place of a null one, so every button just
 * dismisses its dialog.
 */
package com.evreren.tfondo.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class SupportForum {
		/**
		 * The context is used both to start activities and to build dialogs, so it must be able to
		 * show windows.
		 */
		public static void showSupportForum(final Context context, int YOUR_FORUM_ID)
		{
		  //Opens the Support Forum application for the given forum id.
		  try {
		    // The intent is implicit, so it resolves only if an installed app declares this
		    // action; otherwise startActivity throws ActivityNotFoundException, which starts the
		    // dialog fallback.
		    Intent i = new Intent("com.tding.forum.support.SHOW_FORUM");
		    // The receiving app has to read the id under the key forumid.
		    i.putExtra("forumid", YOUR_FORUM_ID);
		    context.startActivity(i);
		  }
		  catch (ActivityNotFoundException anfe) {
		    //The Support Forum application is NOT installed on this phone. Show a dialog
		    //with information that this app will not work without the Support Forum
		    //and ask if the Market application should be opened so that the user may
		    //install the Support Forum application.
		    showQuestionDialog(context, "Install Support Forum",
		      "The software to use our Support Forum is not installed on your mobile phone.\n\n" +
		      "Do you want to install the software?",
		      new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		          showAlertDialog(context, "Information",
		            "Please use the Market application to download and install the Support Forum application.\n\n" +
		            "We are now going to launch the Market application. ",
		              false,
		              new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {

		                  // ACTION_VIEW on a market: URI needs a store app to handle it, which is
		                  // why this launch has its own catch.
		                  Uri marketUri = Uri.parse("market://search?q=pname:com.tding.forum.support");
		                  Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
		                  try {
		                    context.startActivity(marketIntent);
		                  }
		                  catch (ActivityNotFoundException anfe) {
		                    //The Market app is not installed on this phone.
		                    showAlertDialog(context, "Error",
		                      "Could not launch the market application.",
		                      true, null);

		                  }
		                }
		              });                            
		        }
		      },
		      new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		          showAlertDialog(context, "Information",
		            "You have choosen not to install the Support Forum software," +
		            " this means you won't be able to access our Support Forum...",
		            false, null);
		        }
		     });
		  }
		}
		
		/**
		 * Shows a one-button dialog; error picks the alert icon rather than the info icon, and a
		 * null listener is replaced so that OK only closes the dialog.
		 */
		static void showAlertDialog(Context context,
			            String title,
			            String message,
			            boolean error,
			            DialogInterface.OnClickListener l) {
			    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    alertDialog.setIcon(
			      (error) ? android.R.drawable.ic_dialog_alert :
			                android.R.drawable.ic_dialog_info);
			    alertDialog.setTitle(title);
			    alertDialog.setMessage(message);
			    alertDialog.setButton("OK", l != null ? l :
			      new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			          //Do nothing
			        }
			      });
			    alertDialog.show();
			  }

			  /**
			   * Two-button variant: lyes goes on the first button and lno on the second, and each
			   * falls back to a do-nothing listener when null.
			   */
			  static void showQuestionDialog(Context context,
			    String title, String message, DialogInterface.OnClickListener lyes,
			    DialogInterface.OnClickListener lno) {
			    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			    alertDialog.setIcon(android.R.drawable.ic_dialog_info);
			    alertDialog.setTitle(title);
			    alertDialog.setMessage(message);
			    alertDialog.setButton("Yes", lyes != null ? lyes :
			      new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			          //Do nothing
			        }
			      });
			    // setButton2 is the older AlertDialog call for the second button, which sits
			    // beside the Yes button.
			    alertDialog.setButton2("No", lno != null ? lno :
			      new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			          //Do nothing
			        }
			      });
			    alertDialog.show();
			  }
	    
}
