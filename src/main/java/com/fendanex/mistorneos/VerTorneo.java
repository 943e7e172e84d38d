/*
 * Shows one tournament's details and the actions allowed on it. Each time the screen starts, it
 * looks up the tournament from the "tournament" extra, clears the panel and fetches fresh data
 * from the server. processData copies the reply's JSON fields into the shared Tournament object,
 * then paint rebuilds the buttons from that tournament's access type and status. Buttons open
 * other screens with the tournament id, show access details, share a public link, or confirm and
 * send delete or hide requests, whose replies go through processDeleteData.
 */
package com.fendanex.mistorneos;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fendanex.mistorneos.data.Tournament;
import com.fendanex.screenlib.ScrollActivity;
import com.fendanex.utils.Ads;
import com.fendanex.utils.URLFetcher;
import com.fendanex.utils.URLListener;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class VerTorneo extends ScrollActivity {
    private static final String TAG = "VerTorneo";
    /**
     * Set in onStart from the Tournament.torneos lookup; processData changes this same object in
     * place rather than replacing it.
     */
    Tournament tournament;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Centers the inherited panel's content once here, while onStart refills the panel on
        // every start.
        m_panel.setGravity(Gravity.CENTER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent in = getIntent();
        // A missing extra gives key 0; if the lookup yields null, the panel stays empty and no
        // request is made.
        int key = in.getIntExtra("tournament", 0);
        tournament = Tournament.torneos.get(key);
        // Runs on every start, including the return from screens opened by paint, so the panel is
        // rebuilt from a fresh fetch instead of being appended to.
        clear();
        if (tournament != null) {
            addTournamentData();
        }
    }

    public void addTournamentData() {
        // The query carries the device parameters from MisTorneos plus the tournament id; the
        // reply reaches processData through the listener callback.
        URLFetcher.fetch(this, "https://api.tournaments.example/tm/gettournament_v2.php?"
                + MisTorneos.getDeviceURL() + "&tournamentid="+tournament.id, new URLListener() {
            public void onFetch(String content) {
                // Parse up to three times before reporting a connection error
                if (!processData(content)) {
                    if (!processData(content)) {
                        if (!processData(content)) {
                            Toast.makeText(VerTorneo.this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the delete request; it is reached only after the yes dialog and the write-password
     * check in deleteTournament.
     */
    public void deleteTournamentData() {
        URLFetcher.fetch(this, "https://api.tournaments.example/tm/deletetournament.php?"
                + MisTorneos.getDeviceURL() + "&tournamentid="+tournament.id, new URLListener() {
            public void onFetch(String content) {
                processDeleteData(content);
            }
        });
    }

    /**
     * Uses the same reply handler as delete, so a "tournament_deleted" answer removes the
     * tournament locally and closes the screen, and "only_permission" shows its message.
     */
    public void hideTournamentData() {
        URLFetcher.fetch(this, "https://api.tournaments.example/tm/hidetournament.php?"
                + MisTorneos.getDeviceURL() + "&tournamentid="+tournament.id, new URLListener() {
            public void onFetch(String content) {
                processDeleteData(content);
            }
        });
    }

    /**
     * Returns true whenever the reply parses and has an "error" field, whatever its value, and
     * false only on JSONException, which org.json also throws when a required key such as "name"
     * or "status" is missing.
     */
    protected boolean processData(String content) {
        try {
            JSONObject json = new JSONObject(content);
            String error = json.getString("error");
            if ("ok".equals(error)) {
                JSONObject tournamentJson = json.getJSONObject("tournament");
                this.tournament.name = tournamentJson.getString("name");
                // The read password is stored only for ADMIN and USER tournaments and the write
                // password only for ADMIN; for other types those fields keep whatever they held
                // before.
                if (this.tournament.type == Tournament.ADMIN || this.tournament.type == Tournament.USER) {
                    this.tournament.readPass = tournamentJson.getString("readpass");
                }
                if (this.tournament.type == Tournament.ADMIN) {
                    this.tournament.writePass = tournamentJson.getString("writepass");
                }
                this.tournament.status = tournamentJson.getInt("status");
                this.tournament.tournament_type = tournamentJson.getString("type");
                // "rounds" is optional; when it is absent the field becomes Tournament.NOT_SET
                // instead of failing the parse.
                this.tournament.rounds = tournamentJson.optInt("rounds", Tournament.NOT_SET);
                // Called only after every field is assigned, because paint reads the type, status,
                // tournament_type and passwords.
                paint();
            } else if ("tournament_not_found".equals(error)) {
                // The server no longer knows this id, so the local entry is dropped as well; the
                // screen then closes after a 1000 ms delay while the toast is showing.
                Tournament.remove(tournament);
                Toast.makeText(this, getString(R.string.tournamentDeleted), Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            } else {
                // Any other value of "error" is shown to the user as the toast text.
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            return true;
        } catch (JSONException e) {
            hideProgressBar();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
            Log.d("checkUser", "Error - " + content);
            return false;
        }
    }

    protected void processDeleteData(String content) {
        try {
            JSONObject json = new JSONObject(content);
            String error = json.getString("error");
            // Only "tournament_deleted" counts as success: the local entry is removed and this
            // screen finishes.
            if ("tournament_deleted".equals(error)) {
                Tournament.remove(tournament);
                finish();
            } else if ("only_permission".equals(error)) {
                Toast.makeText(this, getString(R.string.onlyPermission), Toast.LENGTH_LONG).show();
            } else {
            	Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            hideProgressBar();
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show();
            Log.d(TAG, "Error - "+content);
        }
    }


    /**
     * Buttons are added in a fixed order, each gated by the tournament's access type and status;
     * status is compared as a number, so the results and standings buttons appear for INPROGRESS
     * and for every status with a higher value.
     */
    private void paint() {
        clear();
        setTitle(tournament.name);
        if (tournament.type == Tournament.ADMIN) {
            addButton(getString(R.string.manageParticipants), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(VerTorneo.this, Participantes.class);
                    in.putExtra("tournament", tournament.id);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);
                }
            });
        }
        
        if (tournament.status >= Tournament.INPROGRESS) {
            addButton(getString(R.string.results), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(VerTorneo.this, Resultados.class);
                    in.putExtra("tournament", tournament.id);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);
                }
            });
        }
        // Cup tournaments get the results button but never the standings button.
        if (tournament.status >= Tournament.INPROGRESS && !tournament.isCup()) {
            addButton(getString(R.string.standings), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(VerTorneo.this, Clasificacion.class);
                    in.putExtra("tournament", tournament.id);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);
                }
            });
        }


        // Shown only while matches are not yet created; group-stage tournaments go to CrearGrupos
        // and all others to TipoDeCompeticion.
        if (tournament.status == Tournament.CREATED && tournament.type == Tournament.ADMIN) {

            addButton(getString(R.string.createMatches), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(VerTorneo.this, TipoDeCompeticion.class);
                    if (tournament.isGroupStage()) {
                        in = new Intent(VerTorneo.this, CrearGrupos.class);
                    }
                    in.putExtra("tournament", tournament.id);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);

                }
            });
        }
        Log.d(TAG, "[MANUAL] Tournament type= "+tournament.tournament_type);
        // Needs status exactly INPROGRESS, unlike the >= checks above, and only league or
        // group-stage formats; updateTournamentDetails is passed as false to GenerarManualmente.
        if (tournament.status == Tournament.INPROGRESS && tournament.type == Tournament.ADMIN && (tournament.isLeague() || tournament.isGroupStage())) {
            addButton(getString(R.string.editRounds), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in = new Intent(VerTorneo.this, GenerarManualmente.class);
                    in.putExtra("tournament", tournament.id);
                    in.putExtra("updateTournamentDetails", false);
                    in.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(in);
                }
            });
        }

        if (tournament.type == Tournament.ADMIN) {
            addButton(getString(R.string.tournamentAccessDetails), new View.OnClickListener() {
                public void onClick(View v) {
                    // Shows the id and both passwords cached by processData, which sets writePass
                    // only for ADMIN, the same condition that shows this button.
                    alert(getString(R.string.tournamentId)+"\n"+tournament.id
                    +"\n\n"+getString(R.string.readpass)+"\n"+tournament.readPass
                    +"\n\n"+getString(R.string.writepass)+"\n"+tournament.writePass, tournament.name);
                }
            });
        }

        // Needs status exactly INPROGRESS, so the share button disappears at later statuses even
        // though the results button stays.
        if (tournament.status == Tournament.INPROGRESS) {
            addButton(getString(R.string.publicLink), new View.OnClickListener() {
                public void onClick(View v) {
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    // Joins the id and read password with an underscore; for example, id 42 with
                    // read password "abc" ends the link in "42_abc".
                    String link = "http://share.tournaments.example/"+tournament.id+"_"+tournament.readPass;
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            getString(R.string.shareTournamentText)+" - "+tournament.name);
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            link);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.shareTournamentTitle)));
                }
            });
        }

        if (tournament.type == Tournament.ADMIN) {
            // Removal takes two confirmations: this yes/no dialog first, then deleteTournament's
            // password prompt.
            addButton(getString(R.string.removeTournament), new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VerTorneo.this);
                    builder.setMessage(getString(R.string.areYouSureRemoveTournament))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    deleteTournament();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

        // Added for every access type, unlike removal; confirming it calls hideTournamentData.
        addButton(getString(R.string.hideTournament), new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VerTorneo.this);
                builder.setMessage(getString(R.string.areYouSureHideTournament))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                hideTournamentData();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    private void deleteTournament() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        alert.setView(getConfirmView(getString(R.string.enterTournamentPass), edittext));

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            String pass = edittext.getText().toString();
            // The typed text must exactly match, case included, the write password cached by
            // processData; only then is the delete request sent, and otherwise nothing reaches the
            // server.
            if (pass.equals(tournament.writePass)) {
                deleteTournamentData();
            } else {
            	Toast.makeText(VerTorneo.this, getString(R.string.wrongPassword), Toast.LENGTH_LONG).show();
            }
          }
        });

        // The handler is empty, so cancelling just closes the dialog with no request.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Canceled.
          }
        });

        alert.show();
    }

    /**
     * Builds a vertical panel with the message above the caller's EditText; the caller keeps its
     * own reference so it can read the typed text when Ok is pressed.
     */
    protected View getConfirmView(String msg, EditText edittext) {
        LinearLayout panel = new LinearLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        panel.setLayoutParams(layoutParams);
        panel.setOrientation(LinearLayout.VERTICAL);
        addTextFieldToPanel(panel, msg);
        addLineInputField(panel, "", edittext, -1);
        return panel;
    }

    private void alert(String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message view is looked up only after show() has built the dialog's layout, so
        // centering it has to come last.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);    
        textView.setGravity(Gravity.CENTER);                                    
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Show interstital ad
        Random rand = new Random();
        // nextFloat returns values in [0, 1), so about half of back presses show the ad when one
        // is loaded; super has already run the back navigation before this check.
        if (MisTorneos.interstitial != null && rand.nextFloat() > 0.5) {
            Ads.displayInterstitial(MisTorneos.interstitial);
        }
    }
}
