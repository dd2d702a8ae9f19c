/*
 * Drives a rate-the-app flow kept as one integer under "REVIEWSTATUSSTOREKEY" in AppPreferences.
 * checkPrompt counts calls and, at set counts, asks whether the user likes the app; yes leads to
 * askToRate and no to askForFeedback. Either follow-up can open the store or an email, snooze by
 * resetting the counter to 4, or stop for good by storing -1. Dialogs are posted to the activity's
 * UI thread, so button choices arrive later, after checkPrompt has returned.
 */
package com.norleren.carddeck.util;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.norleren.carddeck.cardops.ActivityHolder;

public class ReviewPrompter {

    private static final ReviewPrompter instance = new ReviewPrompter();

    public static ReviewPrompter getInstance() {
        return instance;
    }

    //Prevent Singleton instantiation from outside
    private ReviewPrompter() {
    }

    /**
     * A null thirdChoice leaves out the neutral button; one listener handles all three buttons
     * through the which code.
     */
    private void showPrompt(final String msg, final String thirdChoice, final DialogInterface.OnClickListener listener) {
        ActivityHolder.getInstance().activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHolder.getInstance().activity);
                AlertDialog.Builder builderPartial = builder.setMessage(msg)
                        .setPositiveButton("Yes", listener);
                if (thirdChoice != null && thirdChoice != "")
                    builderPartial = builderPartial.setNeutralButton(thirdChoice, listener);
                builderPartial.setNegativeButton("No", listener);

                builder.show();
            }
        });
    }

    public static void openStorePage() {
        Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        // The market: scheme needs an installed store app; without one, startActivity throws and a
        // toast is shown instead.
        goToMarket.setData(Uri.parse("market://details?id=com.example.carddeck"));
        try {
            ActivityHolder.getInstance().activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ActivityHolder.getInstance().activity, "There is no app store installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stores -1 after the launch attempt, even if no store app was found, because openStorePage
     * handles that failure itself.
     */
    private void markRatedAndOpenStore() {
        openStorePage();
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", -1);
    }


    /**
     * The counter starts at 0 on a fresh install, and -1 turns the flow off. Each call adds one
     * and prompts when the result is 3 or above 10: the first two calls store 1 and 2, the third
     * prompts, the fourth to tenth do not, and every call from the eleventh prompts.
     */
    public boolean checkPrompt() {
        int reviewPrompterStatus = AppPreferences.getInstance().getInt("REVIEWSTATUSSTOREKEY");

        if (reviewPrompterStatus >= 0) {
            reviewPrompterStatus++;

            if (reviewPrompterStatus == 3 || reviewPrompterStatus > 10) {
                // No third choice is passed, so this dialog has no neutral button and the neutral
                // case below does not fire.
                showPrompt("Do you like our app?", null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                dialog.dismiss();
                                askToRate();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                askForFeedback();
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:

                                break;

                        }
                    }
                });
            }

            // The new count is stored right after the dialog is queued; a button press runs later
            // and overwrites it with 4 or -1.
            AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", reviewPrompterStatus);

        }

        return false;
    }

    public void askToRate() {
        showPrompt("Can you please rate our app?", "Maybe Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        remindLaterRate();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        rateNow();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        neverAskToRate();
                        break;
                }
            }
        });
    }

    public void askForFeedback() {
        showPrompt("Do you want to let us know why you dont like our app?", "Maybe Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        remindLaterFeedback();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        sendFeedback();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        neverAskFeedback();
                        break;
                }
            }
        });
    }


    public void rateNow() {
        markRatedAndOpenStore();
    }

    public void neverAskToRate() {
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", -1);
    }

    /**
     * Storing 4 means the next check makes 5, so the prompt returns on the seventh later call,
     * when the count passes 10.
     */
    public void remindLaterRate() {
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", 4);
    }

    public void sendFeedback() {
        sendFeedbackEmail();
    }

    public void neverAskFeedback() {
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", -1);
    }

    public void remindLaterFeedback() {
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", 4);
    }

    public void sendFeedbackEmail() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Multiplayer Deck of Cards");
        i.putExtra(Intent.EXTRA_TEXT, "I think Multiplayer Deck of Cards can be improved by ...");
        try {
            ActivityHolder.getInstance().activity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ActivityHolder.getInstance().activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
        // Runs after the launch attempt, so the flow stops even when no email client was found.
        AppPreferences.getInstance().setInt("REVIEWSTATUSSTOREKEY", -1);
    }
}
