/*
 * Acts as a remote control for media playing on the device held in
 * CastCommunicationService.connectedDevice. onResume subscribes to media-info and play-state
 * pushes where the device supports them, and starts two timers that poll every 5 s and every 1 s
 * on the UI thread through refreshMediaInfo and refreshPlayState; onPause undoes all of this and
 * finishes the activity. Pushed and polled results both pass through applyMediaInfo and
 * applyPlayState, which fill the shared fields mediaTitle, mediaUrl, thumbUrl and playState.
 * refreshPlayState turns the duration and position holders into durationSeconds, positionSeconds
 * and the seek bar state that the buttons then use through seekTo, togglePlayback and
 * stopPlayback. The options menu adds background playback, stopping, and casting again with a
 * subtitle through the local proxy or media services.
 */
package com.cyrino.chromecast.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.cyrino.chromecast.R;
import com.cyrino.chromecast.adapter.SubtitleInfo;
import com.cyrino.chromecast.functions.CastLauncher;
import com.cyrino.chromecast.functions.AppUtils;
import com.cyrino.chromecast.functions.StorageUtils;
import com.cyrino.chromecast.functions.SubtitleScanner;
import com.cyrino.chromecast.functions.NetworkUtils;
import com.cyrino.chromecast.playertype.BackgroundPlayer;
import com.cyrino.chromecast.service.CastCommunicationService;
import com.cyrino.chromecast.service.FFmpegTranscodeService;
import com.cyrino.chromecast.service.LocalMediaService;
import com.cyrino.chromecast.service.ProxyService;
import com.cyrino.chromecast.service.TranscodeService;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no device reference of its own: every action reads the static connectedDevice again and
 * checks isConnected first, so a lost connection turns most controls into no-ops.
 */
public class PlaybackController extends AppCompatActivity {
	private SharedPreferences preferences;

	/**
	 * Created in onResume only when the device reports the matching subscribe capability,
	 * otherwise left as it was; unsubscribed in onPause.
	 */
	private ServiceSubscription mediaInfoSubscription;
	private ServiceSubscription playStateSubscription;
	/**
	 * Both timers are created in each onResume, and cancelled and set to null in onPause and by
	 * the Stop menu item.
	 */
	private Timer mediaInfoTimer;
	private Timer playStateTimer;
	/**
	 * In-flight flags: each is set before a request and cleared in both onSuccess and onError, so
	 * a poll tick skips sending a new request of that kind while one is still pending.
	 */
	private boolean mediaInfoLoading = false;
	private boolean playStateLoading = false;
	private boolean durationLoading = false;
	private boolean positionLoading = false;
	/**
	 * Makes sure the unknown-duration alert in refreshPlayState is shown at most once per activity
	 * instance.
	 */
	private boolean endDialogShown = false;
	/**
	 * True between the start and the end of a seek bar drag; while set, refreshPlayState leaves
	 * positionSeconds, the progress and the time texts alone.
	 */
	private boolean seekTracking = false;
	/**
	 * Read once in onCreate; switches seekTo to restarting the stream URL and refreshPlayState to
	 * TranscodeService's duration and position.
	 */
	private boolean transcoding = false;

	private ImageView thumbnailView;
	private SeekBar seekBar;
	private TextView seekTimeText;
	private TextView durationText;
	private TextView positionText;
	private ImageButton skipToEndButton;
	private ImageButton playPauseButton;

	/**
	 * One-element arrays written by the asynchronous duration and position listeners and read by
	 * later refreshPlayState passes; values are whole seconds, and a duration of -1 means the
	 * device reported none.
	 */
	private int[] durationHolder = {-1};
	private int[] positionHolder = {0};
	/**
	 * The values the buttons act on; positionSeconds also follows every seek bar progress change.
	 */
	private int durationSeconds = 0;
	private int positionSeconds = 0;
	/**
	 * Holds a PlayStateStatus ordinal, or 10 when the device cannot report play state; -1 until
	 * the first state arrives, and togglePlayback ignores it then.
	 */
	private int playState = -1;
	/**
	 * Last thumbnail URL handed to ImageLoader, so the same image is not requested again on every
	 * MediaInfo update.
	 */
	private String lastThumbUrl = "";
	/**
	 * These stay empty until a MediaInfo arrives; onOptionsItemSelected then falls back to the
	 * values stored in preferences.
	 */
	private String mediaTitle = "";
	private String mediaUrl = "";
	private String thumbUrl = "";
	
	/**
	 * Third menu item, set in onCreateOptionsMenu and read by the delayed runnable posted in
	 * onCreate; null until the menu exists.
	 */
	private MenuItem castMenuItem = null;

	/**
	 * Builds the UI, wires the transport buttons and the seek bar, initialises the shared
	 * ImageLoader and notes whether a transcode is running.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same "DB" preferences file supplies the theme here and the fallback media values,
		// per-device user agent and subtitle list in the menu.
		preferences = getSharedPreferences("DB", MODE_PRIVATE);
		
		//Theme
		if (preferences.getBoolean("UseDarkTheme", false)) {
	        // The theme has to be set before setContentView so the inflated layout picks it up.
	        setTheme(2131624106);
		}
		
		setContentView(2131427360);

		AppUtils.applyWindowStyle(true, getWindow());

        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        // Add Button Click Listener
		ImageButton fastForwardButton = findViewById(R.id.mediaPlayer_fastForwardImageButton);
        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                	// With seek support it jumps 30 s ahead only if that stays within
                	// durationSeconds: at 100 s of 120 s, 130 > 120 so nothing is sent; with an
                	// unknown duration (0 or -1) the check never passes. Without seek support the
                	// device's own fastForward command is used.
                	boolean seekAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Seek");
                	MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                	if (mediaControl != null) {
	                	if (seekAccess) {
	                		if (positionSeconds + 30 <= durationSeconds) {
	                			seekTo(positionSeconds + 30);
	                		}
	                	}
	                	else {
	                		mediaControl.fastForward(null);
	                	}
                	}
                }
            }
        });
        
		skipToEndButton = findViewById(R.id.mediaPlayer_skipEndImageButton);
        skipToEndButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Sends a fixed large target through seekTo, which passes it on as 604800000 ms,
				// or as startPosition=604800 when transcoding.
				seekTo(604800);
			}
		});

        playPauseButton = findViewById(R.id.mediaPlayer_playPauseImageButton);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	togglePlayback();
            }
        });
		        
		ImageButton rewindButton = findViewById(R.id.mediaPlayer_rewindImageButton);
        rewindButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
            	if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                	boolean seekAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Seek");
                	MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                	if (mediaControl != null) {
	                	if (seekAccess) {
	                    	if (positionSeconds - 30 >= 0) {
	                    		// Clamped to the start: at 20 s, 20 - 30 = -10 fails the check and
	                    		// the seek goes to 0.
	                    		seekTo(positionSeconds - 30);
	                    	}
	                    	else {
	                    		seekTo(0);
	                    	}
	                	}
	                	else {
	                		mediaControl.rewind(null);
	                	}
                	}
                }
            }
        });
        
		if (preferences.getBoolean("UseDarkTheme", false)) {
	        fastForwardButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
	        skipToEndButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
	        playPauseButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
	        rewindButton.setBackground(ContextCompat.getDrawable(this, R.id.homeAsUp));
		}

		thumbnailView = findViewById(R.id.mediaPlayer_thumbnailImageView);

		seekBar = findViewById(R.id.mediaPlayer_seekBar);
		// seekTimeText and positionText are assigned a few lines below; the listener only touches
		// them on user drags, which arrive after onCreate returns.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				seekTracking = false;
				// Sends the value that onProgressChanged wrote into positionSeconds during the
				// drag.
				seekTo(positionSeconds);
				seekTimeText.setVisibility(View.GONE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				seekTracking = true;
				seekTimeText.setVisibility(View.VISIBLE);
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Also fires for the setProgress calls in refreshPlayState, so positionSeconds
				// follows the polled position when the user is not dragging.
				positionSeconds = progress;
				if (seekTracking) {
					// Progress is in seconds because the max is set to the duration in seconds,
					// while formatTime takes milliseconds: progress 75 becomes 75000.
					seekTimeText.setText(NetworkUtils.formatTime(positionSeconds * 1000));
					positionText.setText(NetworkUtils.formatTime(positionSeconds * 1000));
				}
			}
		});

		seekTimeText = findViewById(R.id.mediaPlayer_seekTimeTextView);
		durationText = findViewById(R.id.mediaPlayer_durationTextView);
		positionText = findViewById(R.id.mediaPlayer_currentPositionTextView);

		// ImageLoader is a singleton and applyMediaInfo loads thumbnails through it, so it is
		// initialised here first; LIFO order serves the newest request before older queued ones.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.threadPriority(1)
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.build();

		ImageLoader.getInstance().init(config);
		
		// Checked only once, so a transcode that starts or stops while this screen is open does
		// not change the flag.
		if (AppUtils.isServiceRunning(this, TranscodeService.class)) {
			transcoding = true;
		}
		
		// Runs after 500 ms; castMenuItem is set only once onCreateOptionsMenu has run, and if it
		// is still null no tap target is shown.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				if (castMenuItem != null) {
			        if (!AppUtils.isIgnoringBatteryOptimizations(PlaybackController.this)) {
			        	NetworkUtils.showTapTarget(PlaybackController.this, castMenuItem.getItemId(), getString(R.style.Theme_AppCompat_DayNight_NoActionBar), getString(R.style.Theme_AppCompat_DayNight_DialogWhenLarge), null);
			        }	
				}
			}
		}, 500);
	}

	@Override
    public void onResume() {
        super.onResume();

        // Subscriptions are set up only for a connected device; the timers below start in every
        // case and check the connection on each tick.
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
        	// MediaInfo
        	boolean mediaInfoAccess = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Subscribe");

        	//PlayState
        	boolean playStateAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState.Subscribe");

        	MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
        	MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);

        	if (mediaPlayer != null && mediaInfoAccess) {
        		// Pushed updates take the same route as the polled ones in refreshMediaInfo and
        		// refreshPlayState.
        		mediaInfoSubscription = mediaPlayer.subscribeMediaInfo(new MediaPlayer.MediaInfoListener() {
					public void onSuccess(MediaInfo info) {
						applyMediaInfo(info);
					}
					
					@Override
					public void onError(ServiceCommandError error) { }
        		});
        	}
        	
        	if (mediaControl != null && playStateAccess) {
        		playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
					public void onSuccess(MediaControl.PlayStateStatus state) {
						applyPlayState(state);
					}
					
					@Override
					public void onError(ServiceCommandError error) { }
        		});
        	}
        	
        }

        mediaInfoTimer = new Timer();
        // TimerTask runs on a timer thread, so each tick is posted to the UI thread where the
        // refresh methods touch views and shared fields.
        mediaInfoTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshMediaInfo();
					}
				});
			}
        }, 0, 5000);
        
        playStateTimer = new Timer();
        playStateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refreshPlayState();
					}
				});
			}
        }, 0, 1000);
	}
	
	@Override
	public void onPause() {
		super.onPause();

        // Subscription fields are not cleared; the timer fields are set to null so the Stop menu
        // item and a later pause skip cancelling them again.
        if (mediaInfoSubscription != null) {
			mediaInfoSubscription.unsubscribe();
		}

		if (playStateSubscription != null) {
			playStateSubscription.unsubscribe();
		}

        if (mediaInfoTimer != null) {
        	mediaInfoTimer.cancel();
        	mediaInfoTimer = null;
        }
        
        if (playStateTimer != null) {
        	playStateTimer.cancel();
        	playStateTimer = null;
        }
        
		// The activity finishes whenever it is paused, so returning to it always goes through a
		// fresh onCreate and onResume.
		finish();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	getMenuInflater().inflate(R.string.abc_activity_chooser_view_see_all, menu);

        //Service
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")) {
        	// Item 0 is shown only for Chromecast connections; the item indexes depend on the
        	// order of items in the inflated menu resource.
        	menu.getItem(0).setVisible(true);
        }
        
        // Index 2 is kept for the tap target in onCreate and is shown only while the app is not
        // exempt from battery optimizations.
        castMenuItem = menu.getItem(2);

        if (!AppUtils.isIgnoringBatteryOptimizations(this)) {
        	castMenuItem.setVisible(true);
        }

        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Everything up to the switch is computed on every item selection, whichever item was
        // chosen.
        String deviceName = "Unknown";
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.getFriendlyName() != null) {
        	deviceName = CastCommunicationService.connectedDevice.getFriendlyName();
        }
    	
        // Each value prefers the live field set by applyMediaInfo and falls back to the stored
        // preference when that field is still empty.
        String mediaName = (!mediaTitle.equals("")) ? mediaTitle : preferences.getString("CastPlayer_MediaName", "");
        String thumbUrl = (!this.thumbUrl.equals("")) ? this.thumbUrl : preferences.getString("CastPlayer_ThumbUrl", "");
        String mediaUrl = (!this.mediaUrl.equals("")) ? this.mediaUrl : preferences.getString("CastPlayer_MediaUrl", "");
        // Any cookies for the media URL are passed on as a JSON header map such as
        // {"Cookie":"a=1"}; headers stays empty when there are none.
        String cookies = CookieManager.getInstance().getCookie(mediaUrl);
        String headers = "";
        if (cookies != null) {
        	JSONObject headerJson = new JSONObject();
            try {
            	headerJson.put("Cookie", cookies);
            	headers = headerJson.toString();
            }
            catch (Exception e) { e.printStackTrace(); }
        }
        // The user agent is stored per device under a key built from the friendly name, with
        // "Unknown" when there is no name.
        String userAgent = preferences.getString("CastUserAgent-" + AppUtils.toKey(deviceName), "");
        String subtitleFilesJson = preferences.getString("CastPlayer_SubtitleFiles", "[]");
        final List<SubtitleInfo> subtitleFiles = new ArrayList<>();

    	try {
			// Each stored entry must carry SubtitleName, SubtitleUrl, Headers and UserAgent; a
			// parse failure ends the loop at that entry and keeps the ones already added.
			JSONArray jsonArray = new JSONArray(subtitleFilesJson);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				subtitleFiles.add(new SubtitleInfo(jsonObject.getString("SubtitleName"), jsonObject.getString("SubtitleUrl"), jsonObject.getString("Headers"),
						jsonObject.getString("UserAgent")));
			}
    	}
    	catch (Exception e) {
            e.printStackTrace();
		}

    	switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.playbackMenu_optimize:
            	startActivity(new Intent(this, BatteryOptimization.class));
            	// The activity closes after opening the battery optimization screen.
            	finish();
				break;

			case R.id.playbackMenu_playInBackground:
				// Background play needs both a name and a URL, from the fields or from
				// preferences.
				if (mediaName.equals("") || mediaUrl.equals("")) {
		        	Toast.makeText(this, getString(R.style.Base_Widget_AppCompat_RatingBar_Small), Toast.LENGTH_LONG).show();
		        	break;
		    	}

		    	// Works as a toggle: if BackgroundPlayer is already running it is stopped and no
		    	// new one is started.
		    	if (AppUtils.isServiceRunning(this, BackgroundPlayer.class)) {
		    		stopService(new Intent(this, BackgroundPlayer.class));
		    		Toast.makeText(this, getString(R.style.Base_Widget_AppCompat_SeekBar_Discrete), Toast.LENGTH_SHORT).show();
		    		break;
		    	}

		    	// Needs a known positive duration; -1 or 0 shows a message instead.
		    	if (durationSeconds <= 0) {
		    		Toast.makeText(this, getString(R.style.Base_Widget_AppCompat_SearchView), Toast.LENGTH_LONG).show();
		    		break;
		    	}

		    	// Copied into a final local so the dialog listener can use it.
		    	final String backgroundHeaders = headers;
		        new AlertDialog.Builder(this)
		        	.setTitle(getString(R.style.Base_TextAppearance_AppCompat_Title_Inverse))
			        .setMessage(getString(R.style.Base_Widget_AppCompat_SearchView_ActionBar))
			        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			            public void onClick(DialogInterface dialog, int whichButton) {
			            	Intent backgroundPlayer = new Intent(PlaybackController.this, BackgroundPlayer.class);
				    		// MediaNo is derived from the media URL through AppUtils.toKey.
				    		backgroundPlayer.putExtra("MediaNo", AppUtils.toKey(mediaUrl));
				            backgroundPlayer.putExtra("MediaName", mediaName);
				            backgroundPlayer.putExtra("MediaUrl", mediaUrl);
				            backgroundPlayer.putExtra("PlayerControl", "false");
				            backgroundPlayer.putExtra("Headers", backgroundHeaders);
				    		backgroundPlayer.putExtra("UserAgent", userAgent);
				            backgroundPlayer.putExtra("AutoStart", "true");
				            backgroundPlayer.putExtra("HeadSet", "true");

				            NetworkUtils.startServiceCompat(PlaybackController.this, backgroundPlayer);
				            
				            Toast.makeText(PlaybackController.this, getString(R.style.Base_Widget_AppCompat_SeekBar), Toast.LENGTH_SHORT).show();
			            }
			        })
			        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            }
			        }).show();
				break;
				
            case R.id.playbackMenu_stop:
            	// Polling stops first so no refresh runs while the local services and the device
            	// playback are being stopped; stopPlayback then ends in finish.
            	if (mediaInfoTimer != null) {
                	mediaInfoTimer.cancel();
                	mediaInfoTimer = null;
                }
                
                if (playStateTimer != null) {
                	playStateTimer.cancel();
                	playStateTimer = null;
                }
                
            	stopService(new Intent(this, TranscodeService.class));
        		stopService(new Intent(this, ProxyService.class));
        		stopService(new Intent(this, LocalMediaService.class));
        		stopService(new Intent(this, FFmpegTranscodeService.class));
            
            	stopPlayback();
            	break;
            	
            case R.id.playbackMenu_addSubtitle:
                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                    boolean subtitleSRT = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.SRT");
                    boolean subtitleVTT = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.Subtitle.WebVTT");
                    
                    // The menu works only if the device takes at least one of SRT or WebVTT
                    // subtitles.
                    if (!subtitleSRT && !subtitleVTT) {
                    	Toast.makeText(this, getString(R.style.Base_Widget_AppCompat_Spinner_Underlined), Toast.LENGTH_LONG).show();
                    	break;
                    }
                    
    		    	if (mediaName.equals("") || thumbUrl.equals("") || mediaUrl.equals("")) {
    		        	Toast.makeText(this, getString(R.style.Base_Widget_AppCompat_Spinner_Underlined), Toast.LENGTH_LONG).show();
    		        	break;
    		    	}
                    
                    // Dialog items are the saved subtitles in stored order, followed by exactly
                    // two action entries.
                    List<CharSequence> menuItemNames = new ArrayList<>();
                    for (SubtitleInfo subtitleInfo : subtitleFiles) {
                    	menuItemNames.add(subtitleInfo.getName());
                    }
                    
                    menuItemNames.add(getString(R.style.Base_Widget_AppCompat_TextView_SpinnerItem));
                    menuItemNames.add(getString(R.style.Base_Widget_AppCompat_Toolbar));
                    
                    final CharSequence[] menuItems = menuItemNames.toArray(new CharSequence[menuItemNames.size()]);
                 
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.style.Base_Widget_AppCompat_TextView));
                    
                    final String mediaHeaders = headers;
                    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int selectedIndex) {
                        	// Entries after the saved subtitles are the storage and URL options
                        	int actionIndex = selectedIndex - subtitleFiles.size();
                        	
                    		// With two saved subtitles, index 1 gives actionIndex -1 and uses
                    		// subtitleFiles.get(1); index 2 gives 0 (pick a file) and index 3
                    		// gives 1.
                    		if (actionIndex < 0) {
                    			String subtitleUrl = subtitleFiles.get(selectedIndex).getUrl();
                    			String subtitleHeaders = subtitleFiles.get(selectedIndex).getHeaders();
                    			String subtitleUserAgent = subtitleFiles.get(selectedIndex).getUserAgent();
                    			
                                String subtitleFormat = "srt";
                                // VTT is chosen for Chromecast, FireTV or Roku connections and SRT
                                // for any other device.
                                if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() 
                                		&& (CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")
                                		|| CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("FireTV")
                                		|| CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Roku"))) {
                                	subtitleFormat = "vtt";
                                }
                                
    			        		// The route follows whichever local service is running:
    			        		// LocalMediaService serves on port 3489 with the original media
    			        		// URL, ProxyService serves on port 3490, and a lone
    			        		// TranscodeService first gets LocalMediaService started and then
    			        		// uses port 3489.
    			        		if(AppUtils.isServiceRunning(PlaybackController.this, LocalMediaService.class)) {
    				        		SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3489");
    			        		}
    			        		else if(AppUtils.isServiceRunning(PlaybackController.this, ProxyService.class)) {
    			        			SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3490/app/file/proxy/local");
    			        		}
    			        		else if (AppUtils.isServiceRunning(PlaybackController.this, TranscodeService.class)) {
    			        			NetworkUtils.startServiceCompat(PlaybackController.this, new Intent(PlaybackController.this, LocalMediaService.class));
    			        			SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3489");
    			        		}
    							else {
    					    		Intent proxyService = new Intent(PlaybackController.this, ProxyService.class);
    						        proxyService.putExtra("MediaName", mediaName);
    						        proxyService.putExtra("MediaUrl", mediaUrl);
    						        proxyService.putExtra("Headers", mediaHeaders);
    					    		proxyService.putExtra("UserAgent", userAgent);

    			        			NetworkUtils.startServiceCompat(PlaybackController.this, proxyService);

    			        			// A mediaUrl that URL cannot parse throws here; the error is
    			        			// only printed, so nothing is cast although the proxy was
    			        			// already started.
    			        			try {
    			        				SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, "http://" + NetworkUtils.getLocalIpAddress() + ":3490" + new URL(mediaUrl).getFile(), subtitleUrl, subtitleHeaders, subtitleUserAgent, subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3490/app/file/proxy/local");
    			        			}
    			        			catch (Exception e) {
    			        				e.printStackTrace();
    			        			}
    							}
                    		}
                    		else {
                    			switch(actionIndex) {
                    			case 0:
                    				// Opens a picker at the external storage root filtered to .srt
                    				// and .vtt; the chosen path comes back in the message bundle
                    				// under "filePath", and null means no file was picked.
                    				StorageUtils.pickFile(PlaybackController.this, Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ".srt|.vtt", new Handler.Callback() {

            							@Override
            							public boolean handleMessage(Message msg) {
            				                Bundle bundle = msg.getData();
            				                String subtitleUrl = bundle.getString("filePath");
            				                
            				                if(subtitleUrl != null) {
            				                    String subtitleFormat = "srt";
            				                    // In this branch VTT is chosen only for Chromecast
            				                    // or FireTV connections.
            				                    if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() 
            				                    		&& (CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast")
            				                    		|| CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("FireTV"))) {
            				                    	subtitleFormat = "vtt";
            				                    }
            				                    
            					        		if (AppUtils.isServiceRunning(PlaybackController.this, LocalMediaService.class)) {
            						        		// Picked local files are passed with empty headers
            						        		// and user agent; the media side uses the same
            						        		// service routing as for saved subtitles.
            						        		SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, "", "", subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3489");
            					        		}
            					        		else if (AppUtils.isServiceRunning(PlaybackController.this, ProxyService.class)) {
            					        			SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, "", "", subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3490/app/file/proxy/local");
            					        		}
            					        		else if (AppUtils.isServiceRunning(PlaybackController.this, TranscodeService.class)) {
            					        			NetworkUtils.startServiceCompat(PlaybackController.this, new Intent(PlaybackController.this, LocalMediaService.class));
            					        			SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, mediaUrl, subtitleUrl, "", "", subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3489");
            					        		}
            									else {
            							    		Intent proxyService = new Intent(PlaybackController.this, ProxyService.class);
            								        proxyService.putExtra("MediaName", mediaName);
            								        proxyService.putExtra("MediaUrl", mediaUrl);
            								        proxyService.putExtra("Headers", mediaHeaders);
            							    		proxyService.putExtra("UserAgent", userAgent);

            					        			NetworkUtils.startServiceCompat(PlaybackController.this, proxyService);

            					        			try {
            					        				SubtitleScanner.castWithSubtitle(PlaybackController.this, mediaName, thumbUrl, "http://" + NetworkUtils.getLocalIpAddress() + ":3490" + new URL(mediaUrl).getFile(), subtitleUrl, "", "", subtitleFormat, "http://" + NetworkUtils.getLocalIpAddress() + ":3490/app/file/proxy/local");
            					        			}
            					        			catch (Exception e) {
            					        				e.printStackTrace();
            					        			}
            									}
            				                }
            				                
            								return false;
            							}
		                    		});
                    				break;
                    			case 1:
                                    // Casts the current media again through CastLauncher.playMedia
                                    // with all subtitle arguments null.
                                    CastLauncher.playMedia(PlaybackController.this, mediaName, getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), thumbUrl, mediaUrl, null, null,
                        					null, null, false, 1);
                    				break;
                    			}
                    		}
	                    }
                    });

                     builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
	               			dialog.dismiss();
			            }
	               	 });
                     
                     builder.show();
                }
            	break;
    	}

		// The superclass is called at the end for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
    }

	@Override
	public void onBackPressed() {
		// Closes only this screen; playback on the device keeps running.
		finish();
	}

	/**
	 * Polling path for media info, used only with the MediaInfo.Get capability; mediaInfoLoading
	 * keeps at most one request outstanding.
	 */
	private void refreshMediaInfo() {
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
        	// Media Info
        	boolean mediaInfoGetAccess = CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Get");

        	MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);

        	if (mediaPlayer != null && mediaInfoGetAccess && !mediaInfoLoading) {
        		mediaInfoLoading = true;

        		mediaPlayer.getMediaInfo(new MediaPlayer.MediaInfoListener() {
					public void onSuccess(MediaInfo info) {
						mediaInfoLoading = false;
						applyMediaInfo(info);
					}
					
					@Override
					public void onError(ServiceCommandError error) {
						mediaInfoLoading = false;
					}
        		});
        	}
		}
	}

	/**
	 * Polls play state, duration and position, then derives durationSeconds and positionSeconds
	 * and updates the seek bar and the time texts from them.
	 */
	private void refreshPlayState() {
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
        	boolean playStateGetAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.PlayState");
        	boolean durationAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Duration");
        	boolean positionAccess = CastCommunicationService.connectedDevice.hasCapability("MediaControl.Position");
        	CastCommunicationService.connectedDevice.hasCapability("MediaPlayer.MediaInfo.Get");
        	
        	MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

        	if (mediaControl != null) {
        		// With play-state support, a request is sent only when none is pending;
        		// applyPlayState updates the button.
        		if (playStateGetAccess) {
        			if (!playStateLoading) {
    	        		playStateLoading = true;

    	        		mediaControl.getPlayState( new MediaControl.PlayStateListener() {
    						public void onSuccess(MediaControl.PlayStateStatus state) {
    							playStateLoading = false;
    							applyPlayState(state);
    						}
    						
    						@Override
    						public void onError(ServiceCommandError error) {
    							playStateLoading = false;
    						}
    	        		});
        			}
        		}
        		else {
        			// Without play-state support, playState is forced to 10 on every tick so
        			// togglePlayback can still send play.
        			playState = 10;
                	playPauseButton.setImageResource(2131165553);
        		}

        		if (durationAccess && !durationLoading) {
      	        	durationLoading = true;
	        	
      	        	mediaControl.getDuration(new MediaControl.DurationListener(){
						public void onSuccess(Long value) {
							durationLoading = false;
							
							// The device reports milliseconds; -1 is kept as "unknown" and
							// anything else becomes whole seconds: 125400 gives 125.
							if (value.intValue() == -1) {
								durationHolder[0] = -1;
							}
							else {
								durationHolder[0] = value.intValue() / 1000;
							}
							
                            // An unknown duration on a Chromecast connection shows the skip-to-end
                            // button and, once only, an alert; isFinishing stops the dialog from
                            // appearing on a closing activity.
                            if (durationHolder[0] == -1 && 
                            		(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()
                            		&& CastCommunicationService.connectedDevice.getConnectedServiceNames().contains("Chromecast"))) {

								skipToEndButton.setVisibility(View.VISIBLE);

								if (!endDialogShown) {
									endDialogShown = true;

									if (!PlaybackController.this.isFinishing()) {
                                        AppUtils.showAlertDialog(PlaybackController.this, getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), getString(R.style.Base_Widget_AppCompat_Spinner), getString(android.R.string.ok), null, null, null);
									}
								}
							}
						}
						
						@Override
						public void onError(ServiceCommandError error) { 
							durationLoading = false;
						}
      	        	});
        		}

      	        if (positionAccess && !positionLoading) {
    	        	positionLoading = true;
                    
                    mediaControl.getPosition(new MediaControl.PositionListener() {
						public void onSuccess(Long value) {
							positionLoading = false;
    	                	// Milliseconds to whole seconds: 61900 gives 61.
    	                	positionHolder[0] = value.intValue() / 1000;
						}
						
						@Override
						public void onError(ServiceCommandError error) {
							positionLoading = false;
						}
      	        	});
      	        }
      	        
      	        // The responses above arrive asynchronously, so the holder values read here may
      	        // come from an earlier tick.
      	        int duration;
				int position;
                // For the transcoded stream on port 3491 the stream restarts at each seek point,
                // so position adds TranscodeService.position: restarted at 600 with the device at
                // 30 gives 630, and duration comes from TranscodeService; without transcoding the
                // duration is forced to -1.
                if (mediaUrl.contains(":3491/stream.mpeg")) {
                    if (transcoding) {
                    	duration = (int) TranscodeService.duration;
                    	position = positionHolder[0] + (int) TranscodeService.position;
                    }
                    else {
                    	duration = -1;
                    	position = positionHolder[0];
                    }
                }
                else {
                	duration = durationHolder[0];
                	position = positionHolder[0];
                }
                
              	durationSeconds = duration;
              	// While the user drags, positionSeconds keeps the dragged value for the release.
              	if (!seekTracking) {
              		// While the user is dragging, the polled position is not used for
              		// positionSeconds.
              		positionSeconds = position;
              	}

            	// Only a positive duration enables seeking; the max is the duration in seconds so
            	// progress maps one to one onto seconds.
            	if (duration > 0) {
	            	seekBar.setMax(duration);

	            	// Keep the position within the duration: at the end it equals the duration
	            	position = Math.min(position, duration);
	            	if (!seekTracking && position <= duration) {
	            		seekBar.setProgress(position);
	            	}
	            	
	            	seekBar.setEnabled(true);
                
	            	durationText.setText(NetworkUtils.formatTime(duration * 1000));
            	}
            	else {
            		// An unknown or zero duration leaves the bar full and disabled.
            		seekBar.setMax(100);
            		seekBar.setProgress(100);
            		seekBar.setEnabled(false);

            		// With position support the duration text shows a fixed string; without it the
            		// text shows formatTime(0).
            		if (positionAccess) {
            			durationText.setText(getString(R.style.Widget_AppCompat_ActionBar_Solid));
            		}
            		else {
            			durationText.setText(NetworkUtils.formatTime(0));
            		}
            	}
            	
            	if (!seekTracking) {
                	seekTimeText.setText(NetworkUtils.formatTime(position * 1000));
	                positionText.setText(NetworkUtils.formatTime(position * 1000));
	            }
        	}
		}
	}

	// Toggles playback to Pause/Play
	private void togglePlayback() {
		// Acts on the last known playState: 2 sends pause, 3 sends play, 10 sends play without a
		// listener, and any other value, including -1 before the first report, sends nothing.
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
			MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

			if (mediaControl != null) {
				switch (playState) {
				case 2:// Playing
					mediaControl.pause(new ResponseListener<Object>() {
						@Override
						public void onSuccess(Object result) {
							// Update state immediately
							if (playState != 3) {
								playState = 3;
								playPauseButton
										.setImageResource(2131165553);
							}
						}

						@Override
						public void onError(ServiceCommandError error) {
						}
					});
					break;

				case 3:// Paused
					mediaControl.play(new ResponseListener<Object>() {
						@Override
						public void onSuccess(Object result) {
							// Update state immediately
							if (playState != 2) {
								playState = 2;
								playPauseButton
										.setImageResource(2131165549);
							}
						}

						@Override
						public void onError(ServiceCommandError error) {
						}
					});
					break;
					
				case 10:// Play state not reported by the device
					// The icon changes right away because no play-state report will follow for
					// this device.
					playPauseButton.setImageResource(2131165553);
					mediaControl.play(null);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Sends a back key to the device if supported, then closes the player.
	 */
	private void exitPlayback() {
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
			boolean exitAccess = CastCommunicationService.connectedDevice.hasCapability("KeyControl.Back");

			KeyControl keyControl = CastCommunicationService.connectedDevice.getCapability(KeyControl.class);

			if (keyControl != null && exitAccess) {
				// The screen closes on both success and error of the back key.
				keyControl.back(new ResponseListener<Object>() {
					@Override
					public void onSuccess(Object result) {
						finish();
					}

					@Override
					public void onError(ServiceCommandError error) {
						finish();
					}
				});
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	// Stops playback and exits the player
	private void stopPlayback() {
		// Stops the device playback, then calls exitPlayback whatever the result; when no device
		// is connected the screen simply closes.
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
			MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

			if (mediaControl != null) {
				mediaControl.stop(new ResponseListener<Object>() {
					@Override
					public void onSuccess(Object result) {
						exitPlayback();
					}

					@Override
					public void onError(ServiceCommandError error) {
						exitPlayback();
					}
				});
			} else {
				exitPlayback();
			}
		} else {
			finish();
		}
	}

	/**
	 * Takes seconds. Transcoding: records the restart point in TranscodeService.position and casts
	 * a new URL; ".../stream.mpeg" gets "?startPosition=90" appended, and a URL already carrying
	 * startPosition=600 has that number replaced with 90.
	 */
	private void seekTo(long seconds) {
		if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {

			if (transcoding) {
				TranscodeService.position = seconds;

				String url;
				if (mediaUrl.endsWith("stream.mpeg")) {
					url = mediaUrl + "?startPosition=" + seconds;
				} else {
					url = mediaUrl.replaceAll("startPosition=(\\d*)", "startPosition=" + seconds);
				}

				CastLauncher.playMedia(this, mediaTitle, getString(R.style.Base_Theme_AppCompat_Light_DialogWhenLarge), thumbUrl, url, null, null, null, null, false, 1);

			} else {
				MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

				if (mediaControl != null) {
					// Otherwise the device seeks in milliseconds: 90 becomes 90000; seconds is
					// long, so 604800 becomes 604800000 without int overflow.
					mediaControl.seek(seconds * 1000, null);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are routed to the device only below Lollipop; on later versions the
		// superclass handles every key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
					boolean volumeGetAccess = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Get");
					boolean volumeSetAccess = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");

					final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);

					if (volumeControl != null && volumeGetAccess && volumeSetAccess) {
						volumeControl.getVolume(new VolumeControl.VolumeListener() {
							public void onSuccess(Float volume) {
								// Each press reads the current volume and adds 0.04, clamped at
								// 1.0: 0.98 gives 1.02, which is set as 1.0.
								float newVol = volume + 0.04F;

								if (newVol >= 1.0F) {
									newVol = 1.0F;
								}

								volumeControl.setVolume(newVol, null);
							}
							
							@Override
							public void onError(ServiceCommandError error) { }
	              		});
					}
				}
				// The key is consumed even when no device is connected, so the phone's own volume
				// does not change either.
				return true;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
					boolean volumeGetAccess = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Get");
					boolean volumeSetAccess = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");

					final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);

					if (volumeControl != null && volumeGetAccess && volumeSetAccess) {
						volumeControl.getVolume(new VolumeControl.VolumeListener() {
							public void onSuccess(Float volume) {
								// Each press subtracts 0.04, clamped at 0.0: 0.02 gives -0.02,
								// which is set as 0.0.
								float newVol = volume - 0.04F;

								if (newVol <= 0.0F) {
									newVol = 0.0F;
								}

								volumeControl.setVolume(newVol, null);
							}
							
							@Override
							public void onError(ServiceCommandError error) { }
	              		});
					}
				}
				return true;
			}
		}

		return super.onKeyDown(keyCode, event); 
	}

	// Sets the media info
	private void applyMediaInfo(MediaInfo info) {
		// A null title leaves the previous title and window title in place.
		String title = info.getTitle();
		if (title != null) {
			mediaTitle = title;
			setTitle(mediaTitle);
		}

		List<ImageInfo> images = info.getImages();
		if (images != null && images.size() > 0) {
			// Only the first image is used; spaces become %20 and the URL is taken only if both
			// URLUtil and Patterns.WEB_URL accept it, otherwise the previous thumbUrl stays.
			String potentialThumbUrl = images.get(0).getUrl();
			if (potentialThumbUrl != null) {
				
				potentialThumbUrl = potentialThumbUrl.replace(" ", "%20");
				if (URLUtil.isValidUrl(potentialThumbUrl) && Patterns.WEB_URL.matcher(potentialThumbUrl).matches() ) {
					thumbUrl = potentialThumbUrl;
				}
			}
			
			if (thumbUrl.equals("")) {
				// When images exist but no usable thumbnail was ever found, a fallback string
				// resource is used as the URL.
				thumbUrl = getString(R.style.Base_Theme_AppCompat_Light_DarkActionBar);
			}
		}
		
		if (!thumbUrl.equals("") && !lastThumbUrl.equals(thumbUrl)) {
			// Remember the last loaded image URL, otherwise we might load it many times as it can come in different MediaInfo objects
			lastThumbUrl = thumbUrl;

			// Loaded without a target view; the bitmap is set on thumbnailView by hand, and on
			// failure the fallback resource is loaded instead.
			ImageLoader.getInstance().loadImage(lastThumbUrl, new SimpleImageLoadingListener() {
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					thumbnailView.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					ImageLoader.getInstance().loadImage(getString(R.style.Base_Theme_AppCompat_Light_DarkActionBar), new SimpleImageLoadingListener() {
						
						@Override
						public void onLoadingComplete(String fallbackUri, View fallbackView, Bitmap fallbackImage) {
							thumbnailView.setImageBitmap(fallbackImage);
						}
						
						@Override
						public void onLoadingFailed(String fallbackUri, View fallbackView, FailReason fallbackReason) {
						}
					});
				}
					}
			);
		}

		String potentialMediaUrl = info.getUrl();
		if (potentialMediaUrl != null) {
			// Spaces are encoded as %20; this URL drives the stream check in refreshPlayState, the
			// startPosition rewrite in seekTo and the menu actions.
			mediaUrl = potentialMediaUrl.replace(" ", "%20");
		}
	}

	// Sets the play state
	private void applyPlayState(MediaControl.PlayStateStatus state) {
		// Runs only when the ordinal changes, so repeated reports of the same state cost nothing;
		// only Playing (2) shows a different icon, and every other state shows the same one.
		if (playState != state.ordinal()) {
            playState = state.ordinal();

			switch (playState) {
			case 0:// Unknown
				playPauseButton.setImageResource(2131165553);
				break;
				
			case 1:// Idle
				playPauseButton.setImageResource(2131165553);
				break;

			case 2:// Playing
				playPauseButton.setImageResource(2131165549);
				break;

			case 3:// Paused
				playPauseButton.setImageResource(2131165553);
				break;

			case 4:// Buffering
				playPauseButton.setImageResource(2131165553);
				break;

			case 5:// Finished
				playPauseButton.setImageResource(2131165553);
				break;

			default:
				break;
			}
		}
	}
}
