/*
 * Settings screen that loads one of two preference XML layouts depending on
 * ResourceHelper.isMemoryMode. It shows a bracketed, readable summary under each list preference
 * and enables or disables dependent items from the slider and page-button settings. Summaries come
 * from the _keys table, which maps stored values to display strings. The same enable logic runs in
 * onCreate from saved SharedPreferences and again in onPreferenceChange with the incoming value.
 * Some action items instead close the screen and return the chosen key under "setup_selected".
 */
package jp.fenritor.ussy.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;

/** 設定画面アクティビティ */
public class SetupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private final String DBG_TAG = "MySetupActivity";
    /**
     * Extra name under which the result Intent carries the key of the chosen action item.
     */
    private final String KEY_SETUP_SELECTED = "setup_selected";
    /**
     * Each row pairs a stored value resource with its display resource. setSummary scans the rows
     * in order and uses the first match, so a value with no row gets an empty summary.
     */
    private final int[][]_keys = {
    		{ R.string.val_adjust_auto,  			R.string.setup_adjust_mode_auto },
    		{ R.string.val_adjust_height, 			R.string.setup_adjust_mode_height },
    		{ R.string.val_adjust_previous, 		R.string.setup_adjust_mode_previous },
    		{ R.string.val_adjust_width,    		R.string.setup_adjust_mode_width },

    		{ R.string.val_direction_right, 		R.string.setup_scroll_direction_right },
    		{ R.string.val_direction_left,  		R.string.setup_scroll_direction_left },

    		{ R.string.val_sensitivity_low,    		R.string.setup_movie_sensitivity_low },
    		{ R.string.val_sensitivity_normal, 		R.string.setup_movie_sensitivity_normal },
    		{ R.string.val_sensitivity_high,   		R.string.setup_movie_sensitivity_high },

    		{ R.string.val_initial_position_top_left,		R.string.setup_initial_position_top_left },
    		{ R.string.val_initial_position_top_center,		R.string.setup_initial_position_top_center },
    		{ R.string.val_initial_position_top_right,		R.string.setup_initial_position_top_right },
    		{ R.string.val_initial_position_center_left,	R.string.setup_initial_position_center_left },
    		{ R.string.val_initial_position_center_center,	R.string.setup_initial_position_center_center },
    		{ R.string.val_initial_position_center_right,	R.string.setup_initial_position_center_right },
    		{ R.string.val_initial_position_continue,		R.string.setup_initial_position_continue },
    		{ R.string.val_initial_position_margine,		R.string.setup_initial_position_margine },

    		{ R.string.val_visible,    				R.string.setup_control_visible },
    		{ R.string.val_invisible,    			R.string.setup_control_invisible },
    		{ R.string.val_visible_slightly,		R.string.setup_control_visible_slightly },
    		{ R.string.val_volume_button_invalid,   R.string.setup_control_vol_invalid },
    		{ R.string.val_volume_button_page,    	R.string.setup_control_vol_flip },
    		{ R.string.val_volume_button_zoom,    	R.string.setup_control_vol_zoom },
    		
    		{ R.string.val_page_btn_pos_t,    		R.string.setup_page_btn_pos_t },
    		{ R.string.val_page_btn_pos_c,    		R.string.setup_page_btn_pos_c },
    		{ R.string.val_page_btn_pos_b,    		R.string.setup_page_btn_pos_b },
    		
    		{ R.string.val_spread_rl,    			R.string.setup_spread_rl },
    		{ R.string.val_spread_lr,    			R.string.setup_spread_lr },
    		{ R.string.val_spread_off,    			R.string.setup_spread_off },
    		
    		{ R.string.val_slider_flip,    			R.string.setup_slider_flip },
    		{ R.string.val_slider_zoom,    			R.string.setup_slider_zoom },
    		{ R.string.val_slider_scroll,    		R.string.setup_slider_scroll },
    		{ R.string.val_slider_not_use,    		R.string.setup_slider_not_use },

   	};

    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Both layouts must define every key used below, because the results of findPreference are
        // used without null checks.
        if(ResourceHelper.isMemoryMode(this))
        {
           	addPreferencesFromResource(R.xml.pref_dm);
        }
        else
        {
           	addPreferencesFromResource(R.xml.pref_sh);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Each key passed here must belong to a ListPreference, since setSummaryFromSP casts to
        // that type.
        setSummaryFromSP(settings,  R.string.key_setup_adjust_mode 		 ) ;
        setSummaryFromSP(settings,  R.string.key_setup_scroll_direction  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_initial_position) ;
        setSummaryFromSP(settings,  R.string.key_setup_move_sensitivity  ) ;

        setSummaryFromSP(settings,  R.string.key_setup_slider_r  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_slider_l  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_slider_b  ) ;

        setSummaryFromSP(settings,  R.string.key_setup_slider_r_display  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_slider_l_display  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_slider_b_display  ) ;

        setSummaryFromSP(settings,  R.string.key_setup_page_btn_display  ) ;

        setSummaryFromSP(settings,  R.string.key_setup_control_volume_button  ) ;

        setSummaryFromSP(settings,  R.string.key_setup_page_btn_pos  ) ;
        setSummaryFromSP(settings,  R.string.key_setup_spread  ) ;

        // スライダーとページボタンの設定値に応じて、関連項目の有効無効を切り替える
        
        String valueB = settings.getString(getString(R.string.key_setup_slider_b), "");
        // The bottom slider takes the raw value because it has three outcomes, while the right and
        // left sliders only need on or off.
        setSliderBEnable(valueB);
        
        String valueR = settings.getString(getString(R.string.key_setup_slider_r), "");
        setSliderREnable(!valueR.equals(getString(R.string.val_slider_not_use)));
        
        String valueL = settings.getString(getString(R.string.key_setup_slider_l), "");
        setSliderLEnable(!valueL.equals(getString(R.string.val_slider_not_use)));
        
        // The page buttons count as enabled when the setting has never been saved.
        boolean bPageBtnEnable = settings.getBoolean(getString(R.string.key_setup_page_btn_enable), true);
        setPageBtnEnable(bPageBtnEnable);
    }
    
    private void setSummaryFromSP(SharedPreferences sp, int resid){
    	// Registering this activity as listener makes later changes refresh the summary and the
    	// enable states.
    	ListPreference listPref = (ListPreference) findPreference( getText(resid) );
        listPref.setOnPreferenceChangeListener(this);
        // An unsaved value reads as "", matches no row in _keys, and so gives an empty summary.
        setSummary( listPref, sp.getString(getString(resid), "") );
    	
    }

    @Override
    public boolean onPreferenceChange( Preference pref, Object newValue) {
    	MyLog.d( DBG_TAG, "onPreferenceChange key="+pref.getKey() );

    	// Returning true lets the framework store the new value; a null value is rejected and the
    	// summary is left unchanged.
    	if( newValue != null ){
    		// summary更新
    		setSummary( pref, (String)newValue );
    		
    		if ( pref.getKey().equals(getString(R.string.key_setup_slider_b))){
    			// The incoming value is used because it is not yet saved when this callback runs.
    			String valueB = (String)newValue;
    			setSliderBEnable(valueB);
    		}else if ( pref.getKey().equals(getString(R.string.key_setup_slider_r))){
    			String valueR = (String)newValue;
    			setSliderREnable(!valueR.equals(getString(R.string.val_slider_not_use)));
    		}else if ( pref.getKey().equals(getString(R.string.key_setup_slider_l))){
    			String valueL = (String)newValue;
    			setSliderLEnable(!valueL.equals(getString(R.string.val_slider_not_use)));
    		}else if ( pref.getKey().equals(getString(R.string.key_setup_page_btn_pos))){
    			// Records in shared preferences that the button position changed, and commits
    			// right away so the flag is saved before the screen closes.
    			ResourceHelper.getInstance().putToSp(R.string.key_sp_page_btn_pos_changed, true);
				ResourceHelper.getInstance().commitSp();
    		}
    		
    		return true;
    	}
    	
    	return false;
    }

    private void setSliderBEnable(String valueB) {
    	Preference prefBottomDisplay = findPreference(getText(R.string.key_setup_slider_b_display));
    	Preference prefContScroll = findPreference(getText(R.string.key_setup_cont_scroll));

    	// Example: "not use" disables both items; "scroll" enables the bottom display but disables
    	// continuous scroll; any other value, such as flip, enables both.
    	if (valueB.equals(getString(R.string.val_slider_not_use))){ 
    		prefBottomDisplay.setEnabled(false);
    		prefContScroll.setEnabled(false);
    	}else if ( valueB.equals(getString(R.string.val_slider_scroll))){
    		prefBottomDisplay.setEnabled(true);
    		prefContScroll.setEnabled(false);
    	}else{
    		prefBottomDisplay.setEnabled(true);
    		prefContScroll.setEnabled(true);
    	}
    }

    /**
     * Disables the right slider's display setting when that slider is set to "not use".
     */
    private void setSliderREnable(Boolean enabled) {
    	Preference pref = findPreference(getText(R.string.key_setup_slider_r_display));
    	pref.setEnabled(enabled);
    }

    private void setSliderLEnable(Boolean enabled) {
    	Preference pref = findPreference(getText(R.string.key_setup_slider_l_display));
    	pref.setEnabled(enabled);
    }
    
    /**
     * All three page-button items follow the single enable switch together.
     */
    private void setPageBtnEnable(Boolean enabled) {
       	Preference pref = findPreference(getText(R.string.key_setup_page_btn_display));
    	pref.setEnabled(enabled);

    	pref = findPreference(getText(R.string.key_setup_page_btn_pos));
    	pref.setEnabled(enabled);

    	pref = findPreference(getText(R.string.key_setup_page_btn_show_hint));
    	pref.setEnabled(enabled);
    }

    private void setSummary( Preference pref, String value ){
    	// Stays empty when the value has no row in _keys.
    	String summary = "";
		for(int i = 0; i < _keys.length; i++)
		{
			if(value.equals(getString(_keys[i][0])))
			{
				// For example, a value equal to val_direction_left gives "[" plus the text of
				// setup_scroll_direction_left plus "]".
				summary = "[" + getText(_keys[i][1]) + "]";
				break;
			}
		}
		pref.setSummary(summary);
    }
    

    @Override
    protected void onSaveInstanceState( Bundle outState ){
    	// Only delegates; this screen saves no state of its own.
    	super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {
    	MyLog.d( DBG_TAG, "onPreferenceTreeClick key="+pref.getKey() );
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    	// Reads the switch back from SharedPreferences, relying on the checkbox having stored its
    	// new state before this callback runs.
    	if ( pref.getKey().equals(getString(R.string.key_setup_page_btn_enable))){
    		boolean bPageBtnEnable = settings.getBoolean(getString(R.string.key_setup_page_btn_enable), true);
    		setPageBtnEnable(bPageBtnEnable);
    	}
    	
    	// These items are actions, not settings. Choosing one closes the screen and leaves the
    	// work to the caller.
    	if ( pref.getKey().equals(getString(R.string.key_setup_page_jump)) ||	// ページジャンプ
    			pref.getKey().equals(getString(R.string.key_setup_tutorial)) ||		// チュートリアル
    			pref.getKey().equals(getString(R.string.key_setup_acceleration)) ||
    			pref.getKey().equals(getString(R.string.key_setup_reset_settings)) ||		// リセット
    			pref.getKey().equals(getString(R.string.key_setup_rate_this_app))			// 評価する
    	){
    		// A fresh Intent holds only the selected key. The caller tells which action was chosen
    		// by that key alone.
    		Intent intent = new Intent();
    		// 選択された項目のキーをIntentに設定して呼び出し元に返す
	        intent.putExtra(KEY_SETUP_SELECTED, pref.getKey());
            // RESULT_OK, together with the key, tells the caller that an action was picked rather
            // than the screen simply being left.
            setResult(RESULT_OK, intent);
            finish();
    	}

    	// The superclass still runs even after finish, so default handling such as opening nested
    	// screens is kept.
    	return super.onPreferenceTreeClick(prefScreen, pref);
    }
}
