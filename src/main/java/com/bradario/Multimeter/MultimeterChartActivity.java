/*
 * Shows multimeter readings as a landscape line chart, with one tab per series holding a table of
 * the same readings. Series come from connected clients, which are added at start or when a
 * connect broadcast arrives, or from local files picked in a chooser or passed in the starting
 * intent. Each series is one map in mSeriesList, and addSeries and removeSeries keep mDataset,
 * mRenderer and the TabHost tabs in step with it. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, adds or removes client series on state changes and appends a point
 * and a table row on each data broadcast. The options menu and the popup menu both route their
 * choices through onClickFuncMenu.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.bradario.Multimeter.ble.BluetoothLeClient;
import com.bradario.Multimeter.control.ChartControl;
import com.bradario.Multimeter.control.PreferenceControl;
import com.bradario.Multimeter.control.SetControl;
import com.brinodex.MultimeterBLE.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * TabHost calls createTabContent on this activity to build each tab's list, because addSeries and
 * removeSeries pass it as the content factory of every tab spec.
 */
public class MultimeterChartActivity extends Activity implements TabHost.TabContentFactory {
	
	private static final String TAG = "MultimeterChartActivity";
	private static final boolean Debug = false;
	
	private TabHost mTabHost;
	private TabWidget mTabWidget;
	private ListView currentListView;
	private GraphicalView mChartView;
	/**
	 * The chart view is built over this dataset and mRenderer in onCreate, so a series shows on
	 * the chart only while it is in these objects. Both are saved to and read back from the
	 * instance-state Bundle.
	 */
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	private static final int defaultColor = Color.YELLOW;
	/**
	 * True while the last row of the list last scrolled (or last created) is visible. While it is
	 * true, each data broadcast moves currentListView to its end.
	 */
	private boolean onAutoScroll = true;
	/**
	 * Reaching this count only disables the Open File item in both menus. addSeries does not check
	 * it, so client series can still be added beyond it.
	 */
	private static final int MAX_SERIES = 5;
	/**
	 * getColorForSeries picks the first entry here not used by any series. Its five entries match
	 * MAX_SERIES.
	 */
	public static final int[] COLOR_MATRIX = new int[]{ Color.YELLOW, Color.RED, Color.GREEN, Color.MAGENTA, Color.WHITE };
	/**
	 * One map per series, with the keys address, series, renderer, color, data_list and adapter.
	 * The address is also the tab tag, and every lookup below matches on it.
	 */
	private List<HashMap<String, Object>> mSeriesList = new ArrayList<HashMap<String, Object>>();
	ChartControl cc;
	
	/**
	 * The code passed to startActivityForResult tells onActivityResult whether the chosen path is
	 * added as a series or shared.
	 */
	private static final int REQUEST_CODE_FILE_CHOOSER = 0;
	private static final int REQUEST_CODE_SHARE_CHOOSER = 1;
	
	/**
	 * Handler message
	 */
	static final int MESSAGE_ADD_DATA_COMPLETE = 1;
	
	@Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        MSG_DEBUG("onRestoreInstanceState");
        // Replaces the fields with the objects stored under the same keys by onSaveInstanceState.
        mDataset = (XYMultipleSeriesDataset)savedState.getSerializable("dataset");
        mRenderer = (XYMultipleSeriesRenderer)savedState.getSerializable("renderer");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MSG_DEBUG("onSaveInstanceState");
        // The achartengine dataset and renderer are Serializable, which is what lets them go into
        // the Bundle.
        outState.putSerializable("dataset", mDataset);
        outState.putSerializable("renderer", mRenderer);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		MSG_DEBUG("onCreate");
        super.onCreate(savedInstanceState);
        // cc must exist before initXYMultipleSeriesRenderer runs, because that method reads the
        // record count and limits from it.
        cc = new ChartControl(this);
        // Window features must be requested before setContentView, so this and the fullscreen
        // flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.multimeter_chart_activity);
        
        /**
         * Get inclusive components
         */
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabWidget = (TabWidget)findViewById(android.R.id.tabs);

        /**
         * TabHost setup
         */
        mTabHost.setup();
        // TabHost found by id needs setup() before any addTab call. The listener is set here so
        // that tab switches reach cc.updateTab.
        mTabHost.setOnTabChangedListener(mTabListener);
        
        /**
         * Init XYMultipleSeriesRenderer
         */
        initXYMultipleSeriesRenderer();
        
        /**
         * Get chart view graphical container layout object
         */
        LinearLayout chart_layout = (LinearLayout)findViewById(R.id.chart);
        
        /**
         * Add the chart view built from the dataset and renderer to the container layout
         */
        mChartView = ChartFactory.getLineChartView(this, mDataset, mRenderer);
        chart_layout.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        /**
         * Check the open file action 
         */
        Intent intent = getIntent();
		// With a file path in the intent, only that file's series is added. Series for already
		// connected clients are added only when no path is given.
		if (intent.hasExtra("extra_open_file_path")) {
			String path = intent.getStringExtra("extra_open_file_path");
			MSG_ERROR("ACTION_OPEN_FILE, addSeries path:" + path);
			
			/**
			 *  Add new local file series
			 */
			if (!addSeries(path))
				MSG_ERROR("ACTION_OPEN_FILE, addSeries fail");
		} 
		else{
			/**
	         * Add series for multimeter clients which is connected before
	         */
			initClientsSeries();
		}
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradario.Multimeter.MultimeterClient.action_client_state_changed");
        filter.addAction("com.bradario.Multimeter.MultimeterClient.action_data_received");
        // Only senders holding this permission can deliver to the receiver. It stays registered
        // from here until onDestroy, including while the activity is paused.
        registerReceiver(mReceiver, filter, "com.brinodex.MultimeterBLE.permission.APP_BROADCAST", null);
    }

    @Override
    public void onResume() {
    	
		MSG_DEBUG("onResume");
	    super.onResume();
		
		/**
		 * Set sampling interval
		 */
		MultimeterClient.setIntervalTime(SetControl.getInterval(MultimeterChartActivity.this));
    	
		/**
		 * Set the viewable / scalable value range
		 */
		mRenderer.setPanLimits(new double[] { 0, cc.getRecNum(), cc.getLowLimit(), cc.getHiLimit() });
    	// Limits are re-read from cc on each resume so that values changed in the meantime take
    	// effect. The array order is min X, max X, min Y, max Y: X runs from 0 to the record
    	// count, and Y runs from the low limit to the high limit.
    	mRenderer.setZoomLimits(new double[] { 0, cc.getRecNum(), cc.getLowLimit(), cc.getHiLimit() });
		
		/**
		 * Set the fill below line mode
		 */
		if ( mSeriesList != null ) {
			// Reapplies the current fill mode to every existing series renderer. New series get it
			// in addSeries.
			for (int i = 0 ; i < mSeriesList.size() ; i++)
			{
				XYSeriesRenderer r = (XYSeriesRenderer) mSeriesList.get(i).get("renderer");
				r.setFillBelowLine(cc.getFillMode(this));
			}
		}
		
        /**
		 * Update the chart view
		 */
        if (mChartView != null) 
        	mChartView.repaint();
		
        /**
		 * Get TextView from layout
		 */
	    TextView multi_page= (TextView)findViewById(R.id.multi_page);
	    // Listeners are attached on every resume. Setting the same listener again only replaces
	    // it.
	    if (multi_page != null)
	    	multi_page.setOnClickListener(clickListener);
	    
	    TextView single_page= (TextView)findViewById(R.id.single_page);
	    if (single_page != null)
	    	single_page.setOnClickListener(clickListener);
	    
        TextView exit = (TextView)findViewById(R.id.exit);
	    if (exit != null)
	    	exit.setOnClickListener(clickListener);
	}

	@Override
	public synchronized void onPause() {
		MSG_DEBUG("onPause");
		super.onPause();
	}
	
	@Override
    public void onStart() {
		MSG_DEBUG("onStart");
        super.onStart();
	}

    @Override
    public void onStop() {
        MSG_DEBUG("onStop");	
        super.onStop();
    }
    
    @Override
	public void onDestroy() {
		MSG_DEBUG("onDestroy");
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MSG_DEBUG("onCreateOptionsMenu");
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.chart_popup_menu, menu);
	    return true;
	}
	
	/**
	 * Runs before the menu is shown. Open File is enabled only below MAX_SERIES series, and Save
	 * Data only when MultimeterActivity reports at least one client; a null list counts as none.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		
		/**
		 * Show the main menu items in the action bar if there is room
		 */
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.open_file),
                				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.save_data),
                				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.clear_data),
                				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.settings),
                				MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		
		/**
		 * Update options menu item
		 */
		if ( mSeriesList != null && mSeriesList.size() >= MAX_SERIES )
			menu.findItem(R.id.open_file).setEnabled(false);
		else
			menu.findItem(R.id.open_file).setEnabled(true);
		
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null) {
			if (clientList.size() == 0) 
				menu.findItem(R.id.save_data).setEnabled(false);
			else
				menu.findItem(R.id.save_data).setEnabled(true);
		} else {
			menu.findItem(R.id.save_data).setEnabled(false);
		}
		
		return true;
	}
	
	@Override 
	public boolean onOptionsItemSelected (MenuItem item){
		if (onClickFuncMenu (item))
			return true;
		else 
			return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shared by the options menu and the popup. A false return for an unknown id lets
	 * onOptionsItemSelected fall back to super.
	 */
	boolean onClickFuncMenu (MenuItem item) {
	    boolean ret = true;
	    switch (item.getItemId()) {
		    case R.id.open_file:
		    	openFileDialog(REQUEST_CODE_FILE_CHOOSER);
		        break;
		    case R.id.save_data:
		    	// After saving, clearData empties the client series and removes every file series,
		    	// so the chart starts afresh.
		    	SetControl.saveData(MultimeterChartActivity.this);
		    	clearData();
		        break;
		    case R.id.clear_data:
		        clearData();
		        break;
		    case R.id.settings:
	    		MSG_DEBUG("onOptionsItemSelected, Enter Settings");
	    		cc.openSettingDialog(MultimeterChartActivity.this);			    		
	    		break;
		    case R.id.share_file:
		    	openFileDialog(REQUEST_CODE_SHARE_CHOOSER);
		        break;
		    case R.id.chart_menu_exit:
	    		MSG_DEBUG("onOptionsItemSelected, Exit");
	    		cc.exitDialog(MultimeterChartActivity.this);		    	
	    		break;
	    	default:
	    		ret = false;
	    }
	    return ret;
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    
		MSG_DEBUG("onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
	    // The chooser returns the picked path in EXTRA_TEXT. A cancelled file pick does nothing,
	    // and a cancelled share is only logged.
	    if (requestCode == REQUEST_CODE_FILE_CHOOSER) { 
	        if (resultCode == RESULT_OK) { 
	        	// data is read without a null check, so a RESULT_OK reply must carry an intent.
	        	String path = data.getStringExtra(Intent.EXTRA_TEXT);
	        	MSG_DEBUG("onActivityResult, select file path: " + path);
	        	
	        	/**
	        	 * Add new local file series
	        	 */
	        	if (!addSeries(path))
	    			MSG_ERROR("onActivityResult, addSeries fail");
	        } 
	    } else if (requestCode == REQUEST_CODE_SHARE_CHOOSER) {
	    	if (resultCode == RESULT_OK) { 
	    		String sharePath = data.getStringExtra(Intent.EXTRA_TEXT);
	    		onShareClick(sharePath);
	    		MSG_DEBUG("onActivityResult, share file path: " + sharePath);
	    	} else {
	    		MSG_ERROR("onActivityResult, share file path: not RESULT_OK ");
	    	}
	    }
	}
	
	/**
	 * On a user tab switch, cc.updateTab gets the new tab id. addSeries and removeSeries call it
	 * with null instead.
	 */
	private TabHost.OnTabChangeListener mTabListener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
			MSG_DEBUG("onTabChanged, TabId: " + tabId);

			cc.updateTab(MultimeterChartActivity.this, mTabHost, tabId);
        }
    };
	
	@Override
	public View createTabContent(String tag) {
		SimpleAdapter adapter = getSimpleAdapter(tag);
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.chart_data_list, mTabWidget, false);
	    final ListView listview = (ListView)layout.findViewById(R.id.datalist);
	    currentListView = listview;
	    listview.setAdapter(adapter);
	    listview.setOnScrollListener(new AbsListView.OnScrollListener() {
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	// For example, with 10 rows c is 9: a list showing row 9 turns auto-scroll on, and
	        	// one scrolled up so that row 6 is last turns it off. Scrolling a list also makes
	        	// it currentListView.
	        	final int c = listview.getCount() - 1;
	            onAutoScroll = listview.getLastVisiblePosition() == c;
	        	if (currentListView != listview){
	        		MSG_ERROR("!= listview");
	        		currentListView = listview;
	        	}		           
	        }
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }
	    });
	    return layout;
	}
	
	/**
	 * Single Page opens the single-channel activity for the first client's address, or for an
	 * empty string when there is none. Multi Page opens MultimeterActivity, and Exit shows the
	 * popup menu.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	MSG_DEBUG("onClick, ChartView: " + v.getId() + ", Tag: " + v.getTag());
        	if (v.getId()==R.id.single_page) {
        		List<MultimeterClient> clientList = MultimeterActivity.getClients();
        		MultimeterClient mClient = null;
        		if (clientList != null && clientList.size() > 0)
        			mClient = clientList.get(0);
        		
        		Intent intent = new Intent(MultimeterChartActivity.this, MultimeterSingleChannelActivity.class);
        		intent.setAction("com.bradario.Multimeter.MultimeterClient.action_view_single_channel");
        		if (mClient != null)
        			intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", mClient.getAddress());
        		else
        			intent.putExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT", "");
    			startActivity(intent);
        	} else if (v.getId()==R.id.multi_page) {
        		Intent intent = new Intent(MultimeterChartActivity.this, MultimeterActivity.class);
        		startActivity(intent);    			
        	} else if (v.getId()==R.id.exit) {
        		onChartPopupMenuClick (v);
        	}
        }
    };
	
	/**
	 * The handler for messaging event
	 */
	final Handler mHandler = new Handler() {
        // msg.obj carries the address of the series to refresh. The chart is repainted and that
        // series' adapter is told its rows changed.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD_DATA_COMPLETE:
                    String address = (String)msg.obj;
                    
                	/**
                	 * Update the XYSeries-based chart view
                	 */
                    if (mChartView != null) 
                    	mChartView.repaint();
                	
                    /**
                     * Update the data list of the SimpleAdapter related to specified series/tab
                     */
                    SimpleAdapter adapter = getSimpleAdapter(address);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    
    /**
     * The receiver for broadcasting event
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The client, state and reason extras default to null, 0 and 0 when absent.
            if (action.equals("com.bradario.Multimeter.MultimeterClient.action_client_state_changed")) {
                final String client = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                final int state = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.STATE", 0);
                final int reason = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.REASON", 0);
                
                // The client lookup only chooses how the change is logged. The switch below acts
                // on the state and address even when no client is found.
                MultimeterClient mClient = cc.getClient(client);
                if ( mClient == null )
                {
                	MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + client);
                } else if (mClient instanceof BluetoothLeClient) {
                	// Resolves the address to a device only to log its name.
                	BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mClient.getAddress());
                	MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + device.getName() + " ( " + device.getAddress() + " )" 
                		+ ", State: " + state + ", Reason: " + reason);
                } else {
                	MSG_DEBUG("Handle ACTION_CLIENT_STATE_CHANGED, Client: " + mClient.getAddress()
                		+ ", State: " + state + ", Reason: " + reason);
                }
                
                // Only state 3, logged as connected, adds a series, and only when the address has
                // none yet, as after a disconnect with another reason. Only state 1 with reason 3,
                // logged as disconnected, removes one. State 2 is ignored, and any other value is
                // only logged.
                switch (state) {
                    case MultimeterClient.STATE_CONNECTED:
                    	/**
                         * Add new series for the client
                         */
                    	if (!isSeriesExist(client) && !addSeries(client)) {
                    		MSG_ERROR("Handle STATE_CONNECTED, addSeries fail");
                    	}
                        break;
                    // Disconnects for any reason other than a lost connection keep the series, its
                    // tab and its data.
                    case MultimeterClient.STATE_DISCONNECTED:
                    	/**
                    	 * Remove the related series when the client is disconnected with reason 3
                    	 */
                    	if ( reason == MultimeterClient.REASON_CONNECTION_LOST)
                    		if (!removeSeries(client)) {
                    			MSG_ERROR("Handle STATE_DISCONNECTED, removeSeries fail");
                    		}
                        break;
                    case MultimeterClient.STATE_CONNECTING:
                        break;
                    default:
                    	MSG_ERROR("Handle MESSAGE_STATE_CHANGE, Unexpected state: " + state);
                        break;
                }
                
            } else if (action.equals("com.bradario.Multimeter.MultimeterClient.action_data_received")) {
                final String address = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.CLIENT");
                // An index of -1 means the extra was missing, and such broadcasts are dropped. A
                // missing value becomes 0. The point is added only when a series, list and adapter
                // all exist for the address. Auto-scroll still runs whenever the client and index
                // are valid, acting on currentListView, which belongs to whichever tab's list was
                // created or scrolled last.
                final int Index = intent.getIntExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_INDEX", -1);
                final double Value = intent.getDoubleExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUE", 0);
                final String date_time = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_TIME");
                final String func = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_FUNC");
                final String valuestring = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_VALUESTRING");
                final String unit = intent.getStringExtra("com.bradario.Multimeter.MultimeterClient.extra.DATA_UNIT");
                
                MultimeterClient mClient = cc.getClient(address);
                if (mClient == null) {
                	MSG_ERROR("Handle ACTION_DATA_RECEIVED, client == null");
                } else if (Index == -1) {
                	MSG_ERROR("Handle ACTION_DATA_RECEIVED, invalid Index");
                } else {

                	// Each of these three lookups scans mSeriesList for the first entry with this
                	// address and logs when none matches.
                	XYSeries series = getXYSeries(address);
                    List<HashMap<String, Object>> datalist = getDataList(address);
                    SimpleAdapter adapter = getSimpleAdapter(address);

                    if (series == null || datalist == null || adapter == null) {
                    	MSG_ERROR("Handle ACTION_DATA_RECEIVED, series/datalist/adapter not found");
                    } else {
                    	/**
                    	 * Update the XYSeries-based chart view
                    	 */
                    	series.add(Index, Value);
                        // The sample index is used as X, which is why the pan and zoom limits run
                        // X from 0 to the record count.
                        if (mChartView != null) 
                        	mChartView.repaint();
                                         	    
                	    /**
                	     * Update the data list of the SimpleAdapter related to specified series/tab
                	     */
                	    HashMap<String, Object> item = new HashMap<String, Object>();
                    	// The row keys must match the from array in createSimpleAdapter, or the
                    	// row's fields stay empty.
                    	item.put("index", (new Integer(Index)).toString());
                    	item.put("function", func);
                    	item.put("value", valuestring);
                    	item.put("unit", unit);
                    	item.put("time", date_time);
                    	datalist.add(item);
                        adapter.notifyDataSetChanged();
                    }
                	
                	/**
                     * Auto scroll
                     */
                    if (onAutoScroll == true) 
                    	currentListView.setSelection(currentListView.getCount());
                }   
            } else {
            	MSG_DEBUG("onReceive, unexpected action: " + action);
            }
        }
    };
    
	/**
	 * @return the first color not used by any series, or the default color
	 */
	private int getColorForSeries() {
		// For example, if the series use YELLOW and GREEN, YELLOW breaks the inner loop early, and
		// RED scans all entries so that j equals the size, so RED is returned. Once all five
		// colors are taken, a sixth series gets the default yellow.
		if (mSeriesList != null) {
			for (int i = 0 ; i < COLOR_MATRIX.length ; i++) {
				int j = 0;
				for (j = 0 ; j < mSeriesList.size() ; j++) {
					Integer color = (Integer)mSeriesList.get(j).get("color");
					if (color.intValue() == COLOR_MATRIX[i])
						break;
				}
				if (j == mSeriesList.size())
					return COLOR_MATRIX[i];
			}
			return defaultColor;
		} else {
			return defaultColor;
		}
	}
	
	/**
	 * @return true if a series for the address already exists
	 */
	@Deprecated
	private boolean isSeriesExist(String address) {
		// A null address, or no match after a linear scan, gives false. The receiver still calls
		// this before adding a client series.
		if (address == null || mSeriesList == null)
			return false;
		
		for (int i = 0 ; i < mSeriesList.size() ; i++) {
            String addr = (String)mSeriesList.get(i).get("address");
            if (addr.equals(address))
            	return true;
        }
		
		return false;
	}
	
	/**
	 * @return null or the XYSeries related to a named series
	 */
	XYSeries getXYSeries(String clientAddress) {
		// Returns the series of the first entry whose address equals clientAddress, or null after
		// logging when there is none.
		if (clientAddress == null || mSeriesList == null)
			return null;

		for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String address = (String)entry.get("address");
            if (address.equals(clientAddress)) {
            	XYSeries series = (XYSeries)entry.get("series");
                return series;
            }
        }
		MSG_ERROR("getXYSeries, Not Found, client: " + clientAddress);
		return null;
	}
	
	/**
	 * Same scan as getXYSeries, returning the entry's renderer instead.
	 */
	private XYSeriesRenderer getSeriesRenderer(String clientAddress) {
		if (clientAddress == null || mSeriesList == null)
			return null;

		for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String address = (String)entry.get("address");
            if (address.equals(clientAddress)) {
                XYSeriesRenderer r = (XYSeriesRenderer)(entry.get("renderer"));
                return r;
            }
        }
		MSG_ERROR("getSeriesRenderer, Not Found, client: " + clientAddress);
		return null;
	}
	
	/**
	 * Returns the live row list held by the adapter, so rows added to it show after
	 * notifyDataSetChanged.
	 */
	List<HashMap<String, Object>> getDataList(String clientAddress) {
		if (clientAddress == null || mSeriesList == null)
			return null;

		for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String address = (String)entry.get("address");
            if (address.equals(clientAddress)) {

                List<HashMap<String, Object>> datalist = (List<HashMap<String, Object>>)entry.get("data_list");
                return datalist;
            }
        }
		MSG_ERROR("getDataList, Not Found, client: " + clientAddress);
		return null;
	}
	
	/**
	 * Returns the entry's adapter, or null when the address has no series.
	 */
	SimpleAdapter getSimpleAdapter(String clientAddress) {
		if (clientAddress == null || mSeriesList == null)
			return null;

		for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String address = (String)entry.get("address");
            if (address.equals(clientAddress)) {

            	SimpleAdapter adapter = (SimpleAdapter)entry.get("adapter");
                return adapter;
            }
        }
		MSG_ERROR("getDataList, Not Found, client: " + clientAddress);
		return null;
	}
	
	/**
	 * Returns false only for a null address or list, and otherwise true. The color is chosen
	 * before the new entry is added, so the series does not count its own color as taken.
	 */
	private boolean addSeries(String address) {
		
		if (address == null || mSeriesList == null)
			return false;
		
		MSG_DEBUG("addSeries, address: " + address);
		int color = getColorForSeries();
		
		String seriesTitle = null;
		// A client address gets a title: for a BLE client, the name stored in preferences; for any
		// other client, or when no client is found, the address itself.
		if ( cc.isClientAddress(address) ) {
			MultimeterClient client = cc.getClient(address);
			if ( client != null && client instanceof BluetoothLeClient ) {
        		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(client.getAddress());
        		
        		/**
        		 * Get the device name from the preferences
        		 */
        		seriesTitle = PreferenceControl.getDeviceName(MultimeterChartActivity.this, device); 
    			MSG_DEBUG("addSeries, Client: " + device.getName() + " ( " + device.getAddress() + " )");
			} else {
    			seriesTitle = address;
    			MSG_DEBUG("addSeries, Client: " + address);
			}
		} else {
			// A file path is titled by the text after its last slash, so "/data/log/run1.csv"
			// gives "run1.csv". With no slash, lastIndexOf returns -1 and the whole path is used.
			int pos = address.lastIndexOf("/");
			seriesTitle = address.substring(pos+1);
			MSG_DEBUG("addSeries, Local File: " + seriesTitle + ", Path: " + address);
		}
		
		/**
		 * Create a XYSeries object for the address
		 */
		XYSeries series = new XYSeries(seriesTitle);	
		// The series and its renderer are added to the two multi-series objects as a pair, keeping
		// their positions matched.
		mDataset.addSeries(series);
		
		/**
		 * Create a XYSeriesRenderer object for the address
		 */
		XYSeriesRenderer r = new XYSeriesRenderer();
		r.setPointStyle(PointStyle.CIRCLE);
		r.setFillPoints(true);
		r.setColor(color);
		r.setFillBelowLine(cc.getFillMode(MultimeterChartActivity.this));
		r.setFillBelowLineColor(color);
		r.setLineWidth(5f);
		mRenderer.addSeriesRenderer(r);
		
    	/**
    	 * Create a list data object for series' table
    	 */
    	List<HashMap<String, Object>> datalist = new ArrayList<HashMap<String, Object>>();
    	// The adapter wraps this same list object, which the entry also stores, so the receiver's
    	// appends reach the table.
    	SimpleAdapter adapter = createSimpleAdapter (datalist);

    	/**
    	 * Record the series data to a list
    	 */
    	HashMap<String, Object> entry = new HashMap<String, Object>();
    	// The entry keeps every per-series object under one address, so removeSeries and clearData
    	// can reach them all.
    	entry.put("address", address);
    	entry.put("series", series);
        entry.put("renderer", r);
    	entry.put("color", new Integer(color));
    	entry.put("data_list", datalist);
    	entry.put("adapter", adapter);
		mSeriesList.add(entry);
		
		/**
		 * Add new tab to the tabhost dynamically
		 */
		TabHost.TabSpec spec1 = mTabHost.newTabSpec(address);
		spec1.setIndicator(seriesTitle);
		spec1.setContent(this);	
		mTabHost.addTab(spec1);
		
		/**
		 * Update the tabs
		 */
		cc.updateTab(MultimeterChartActivity.this, mTabHost, null);
		// Starts an AddDataThread for every new series, client or file alike.
		new AddDataThread(this, address).start();	
		return true;
	}
	
	/**
	 * Removes only the first entry with a matching address, and returns true whether or not one
	 * matched. All tabs are then rebuilt from the remaining entries.
	 */
	private boolean removeSeries(String address) {
		
		if (address == null || mSeriesList == null)
			return false;

		MSG_DEBUG("removeSeries, address: " + address);
		for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String addr = (String)entry.get("address");
            if (addr.equals(address)) {
    	    	
        		XYSeries series = (XYSeries)entry.get("series");
                // The series and its renderer leave the chart objects together, so the remaining
                // pairs stay aligned.
                mDataset.removeSeries(series);
                
                XYSeriesRenderer r = (XYSeriesRenderer)(entry.get("renderer"));
                mRenderer.removeSeriesRenderer(r);
                
                List<HashMap<String, Object>> datalist = (List<HashMap<String, Object>>)entry.get("data_list");
                // Empties the row list the adapter wraps, before the entry is dropped.
                datalist.clear();
                
                mSeriesList.remove(i);
                break;
            }
        }	
		
        // Tabs are rebuilt in list order using each series' title, so the remaining tabs keep the
        // titles and tags they had when added.
        mTabHost.clearAllTabs();
        for (int i = 0 ; i < mSeriesList.size() ; i++) {
        	HashMap<String, Object> entry = mSeriesList.get(i);
            String addr = (String)entry.get("address");
    		XYSeries series = (XYSeries)entry.get("series");
            TabHost.TabSpec spec = mTabHost.newTabSpec(addr);
            spec.setIndicator(series.getTitle());
            spec.setContent(this);
            
            if (mTabHost == null) {
    			MSG_ERROR("mTabHost null");
    		}
            
            mTabHost.addTab(spec);
            cc.updateTab(MultimeterChartActivity.this, mTabHost, null);
        }
        return true;
	}
	
	@Deprecated
	private void Snapshot() {
		if (mChartView != null) {
			long currTime = System.currentTimeMillis();
			// The file name is built from the current time in this pattern, with a .png suffix,
			// and the file is written at the root of external storage.
			CharSequence date = DateFormat.format("MM-dd-yy_kk:mm:ss", currTime);
			Bitmap bitmap = mChartView.toBitmap();
			try{
				File file = new File(Environment.getExternalStorageDirectory(), 
						"Snapshot_" + date.toString() + ".png"); 
				FileOutputStream output = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			}
			catch (Exception e) {
				MSG_ERROR("Save Snapshot fail, Exception: " + e);
			}	
		}
	}
	
	/**
	 * Create popup menu
	 */
	private void onChartPopupMenuClick(View button) {		
		// Uses the same menu resource and click handler as the options menu. A freshly inflated
		// menu starts with its items enabled, so items are only disabled here.
		MSG_DEBUG("onCreatePopupMenu");
			
		PopupMenu popup = new PopupMenu(this, button);
	    MenuInflater inflater = popup.getMenuInflater();
	    inflater.inflate(R.menu.chart_popup_menu, popup.getMenu());
	    
	    /**
	     * Update its "Open File" item through series amount
	     */ 
	    if ( mSeriesList != null && mSeriesList.size() >= MAX_SERIES )
			popup.getMenu().findItem(R.id.open_file).setEnabled(false);
		
	    /**
	     * Update its "Save Data" item through client amount
	     */ 
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		// Save Data stays enabled only when MultimeterActivity reports at least one client.
		if (clientList != null) {
			if (clientList.size() == 0) 
				popup.getMenu().findItem(R.id.save_data).setEnabled(false);
		} else {
			popup.getMenu().findItem(R.id.save_data).setEnabled(false);
		}
		
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
            	return onClickFuncMenu(item);
            }
	    });
	    popup.show();
	}
	
	/**
	 * The chooser opens only when SDK_INT is above 10, which is API 11 or later. Otherwise only a
	 * toast is shown. The request code decides whether the pick is added as a series or shared.
	 */
	private void openFileDialog (int request_code) {
		MSG_DEBUG("onOptionsItemSelected, Open Local File");
		
		/**
		 * Launch the FileChooserActivity
		 */
		if (Build.VERSION.SDK_INT > 10)
		{
			Intent intent = new Intent(MultimeterChartActivity.this, FileChooserActivity.class);
    		startActivityForResult(intent, request_code);
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.option_lowVerNotSupport), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Clears each client's received data, then empties the chart points and table rows of every
	 * client series while keeping its tab.
	 */
	private void clearData() {
		MSG_DEBUG("onOptionsItemSelected, Clear Data");

	    /**
	     * Clear all received client's data
	     */
		List<MultimeterClient> clientList = MultimeterActivity.getClients();
		if (clientList != null) {
			for (int i = 0 ; i < clientList.size() ; i++) {
	        	MultimeterClient client = clientList.get(i);
	    		client.clearReceivedData();
			}
		}    
	    
		/**
	     * Clear all client series and remove all local file series
	     */
	    List<String> LocalFileList = new ArrayList<String>();
	    // File addresses are collected here and removed after the loop, because removeSeries
	    // changes mSeriesList and would shift the indexes this loop walks.
	    for (int i = 0 ; i < mSeriesList.size() ; i++) {
	    	HashMap<String, Object> entry = mSeriesList.get(i);
	    	String addr = (String)entry.get("address");
    		// An address cc does not report as a client's is treated as a local file series.
    		if ( !cc.isClientAddress(addr) ) {
    			LocalFileList.add(addr);
    		} else {
	            
    			XYSeries series = (XYSeries)entry.get("series");
    			series.clear();
    		    if (mChartView != null) 
    		    	mChartView.repaint();
	            
	            List<HashMap<String, Object>> datalist = (List<HashMap<String, Object>>)entry.get("data_list");
    		    datalist.clear();
	            
	            SimpleAdapter adapter = (SimpleAdapter)entry.get("adapter");	            
	            adapter.notifyDataSetChanged();
    		}
	    }
	    for (int i = 0 ; i < LocalFileList.size() ; i++) {
	    	String addr = LocalFileList.get(i);
			boolean ret = removeSeries(addr);
			if (!ret) 
				MSG_ERROR("Clear Data, removeSeries fail, address: " + addr);
		}
	}
	
	/**
	 * The keys map to view ids in order, so "index" fills R.id.index, and so on through "time"
	 * into R.id.time.
	 */
	private SimpleAdapter createSimpleAdapter (List<HashMap<String, Object>> datalist) {
	    SimpleAdapter adapter = new SimpleAdapter(MultimeterChartActivity.this,
	    		datalist,
	    		R.layout.chart_list_row_item,
            	new String[] {"index", "function", "value", "unit", "time"},
            	new int[] { R.id.index, R.id.function, R.id.value, R.id.unit, R.id.time } 
            	);
		return adapter;
	}

	/**
	 * Sends the chosen file as a stream extra, with type text/html, through a system chooser
	 * titled with the share string.
	 */
	private void onShareClick( String sharePath){
		Intent it=new Intent(Intent.ACTION_SEND);
		Uri uri=Uri.fromFile(new File(sharePath));
		it.putExtra(Intent.EXTRA_STREAM, uri);
		it.setType("text/html");

		Intent shareIntent = Intent.createChooser(it, getResources().getString(R.string.option_menu_share_file));
		startActivity(shareIntent);
	}
	
	/**
     * Add series for all registered multimeter clients
     */
    private void initClientsSeries() {
    	// Adds one series per client reported by MultimeterActivity. Null clients are skipped, and
    	// a failed add is only logged.
    	List<MultimeterClient> clientList = MultimeterActivity.getClients();
	    if (clientList != null) {
	    	for (int i = 0 ; i < clientList.size() ; i++) {
	        	MultimeterClient client = clientList.get(i);
        		if ( client != null && !addSeries(client.getAddress()) )
        			MSG_ERROR("onCreate, addSeries fail, Client: "  + client.getAddress());	        			
			}
	    }
    }

    /**
     * Init XYMultipleSeriesRenderer
     */
    private void initXYMultipleSeriesRenderer() {
        /**
         * Set renderer background color
         */
        mRenderer.setBackgroundColor(Color.TRANSPARENT);  
        // The background is drawn transparent only because apply-background is set to true as
        // well.
        mRenderer.setApplyBackgroundColor(true);  
        /**
         * Set margin color
         */
        mRenderer.setMarginsColor(Color.argb(0, 255, 0, 0)); // transparent margins

        /**
         * Set the size of axis title text
         */
        mRenderer.setAxisTitleTextSize(16);
        /**
         * Set the size of chart title text
         */
        mRenderer.setChartTitleTextSize(20);
        /**
         * Set the size of label text
         */
        mRenderer.setLabelsTextSize(30);
        /**
         * Set the alignment type of Y label
         */
        mRenderer.setYLabelsAlign(Paint.Align.LEFT);
        /**
         * Set whether to show chart legend
         */
        mRenderer.setShowLegend(false);
        
        /**
         * Set the margins size for the graphical view. The order of the
         * margins is: top, left, bottom, right
         */
        mRenderer.setMargins(new int[] { 10, 40, 10, 10 }); 
       
        /**
         * Set whether to show zoom button if applicable
         */
        mRenderer.setZoomButtonsVisible(true); 
        /**
         * Set the point size
         */      
        mRenderer.setPointSize(5);
        /**
         * Set whether to show grid
         */
        mRenderer.setShowGrid(true);
        /**
         * Set the rotation degrees for the X axis values. 
         */
        mRenderer.setXLabelsAngle(-45f); 
        /**
         * Set the number of the X labels.
         */
        mRenderer.setXLabels(9);
        /**
         * Set the number of the Y labels.
         */
        mRenderer.setYLabels(10);
        
        /**
         * Whether to be able to click on click event. 
         */
        mRenderer.setClickEnabled(false);
        /**
         * Whether to be able to zoom on zoom event. 
         */
        mRenderer.setZoomEnabled(true);
        /**
         * Set the buffer, in pixels, to be added to the zoom in range. 
         */
        mRenderer.setSelectableBuffer(10);

        /**
         * Set the viewable / scalable value range
         */
        mRenderer.setPanLimits(new double[] { 0, cc.getRecNum(), cc.getLowLimit(), cc.getHiLimit() });
        // These are the same limits onResume applies again, so the chart has ranges before the
        // first resume.
        mRenderer.setZoomLimits(new double[] { 0, cc.getRecNum(), cc.getLowLimit(), cc.getHiLimit() });
	}
	
	/**
	 * The body is empty, so debug messages are discarded.
	 */
	void MSG_DEBUG(String msg){
	}
	/**
	 * Error messages go to the Android log at error level under TAG.
	 */
	void MSG_ERROR(String msg){
		Log.e(TAG, "[ Multimeter ][ MultimeterChartActivity ] :: Error :: " + msg);
	}

}
