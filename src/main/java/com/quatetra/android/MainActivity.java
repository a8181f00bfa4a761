/*
 * Shows three pull-to-refresh people lists, one per tab, each filled from its own address in
 * LIST_URLS by a GetDataTask. onCreate sends the user to LoginActivity when no login id is stored;
 * otherwise it gives each list its own PeopleAdapter. Tab clicks go through switchTab, which shows
 * one list and, when that list is empty, loads the saved copy and then fetches page one. Pulling
 * down refetches page one and pulling up fetches the next page, with page_num holding the last
 * page loaded for each tab. Tapping a row opens ViewPeopleActivity, and the menu sets a gender
 * filter for the first tab or opens account management.
 */
package com.quatetra.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.PullToRefreshBase;
import com.quatetra.android.widget.PullToRefreshListView;
import com.quatetra.android.widget.Tab;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class MainActivity extends Activity implements View.OnClickListener , PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener
{
	public static final int PAGE_SIZE = 20;
	
	/**
	 * Indexed by tab number; only index 0 also gets the gender parameter in GetDataTask.
	 */
	public static final String[] LIST_URLS = new String[]{
		"http://open.service.example/profile/nearby",
		"http://open.service.example/profile/friends",
		"http://open.service.example/profile/idol"
	};
	
	public static final String TAG = "Taou";
	
	LocationManager locationManager;
	Location mLocation = null;
	
	Tab mTab;
	
	/**
	 * list, adapters and page_num are all indexed by tab 0 to 2, the same index as LIST_URLS.
	 */
	PullToRefreshListView[] list = new PullToRefreshListView[3];
	
	PeopleAdapter[] adapters = new PeopleAdapter[3];
	
	/**
	 * Last page shown per tab: reset to 1 by a refresh and raised by one for each non-empty next
	 * page.
	 */
	int []page_num = new int[3];
	
	int currentTab;
	
	/**
	 * Milliseconds of the last location wait in doInBackground; needUpdateLocation compares
	 * against it.
	 */
	private long lastUpdateGPSTime=0;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Fewer than 3 characters counts as no login, so the activity hands over to LoginActivity
		// and closes before any list is set up.
		if(Global.UIDs==null||Global.UIDs.length()<3)
		{
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		
		UmengUpdateAgent.update(this);
		
		mTab = (Tab) findViewById(R.id.tab);
		
		list[0] = (PullToRefreshListView)findViewById(R.id.list1);
		list[1] = (PullToRefreshListView)findViewById(R.id.list2);
		list[2] = (PullToRefreshListView)findViewById(R.id.list3);
		
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// All three lists share this activity as refresh and item listener, so the callbacks use
		// currentTab to pick the list.
		for (int i=0;i<3;++i)
		{
			adapters[i] = new PeopleAdapter(this);
			list[i].getRefreshableView().setAdapter(adapters[i]);
			list[i].setOnRefreshListener(this);
			list[i].getRefreshableView().setOnItemClickListener(this);
		}
		
		mTab.setOnClickListener(this);
		mTab.selectTab(0);
	}
	
	boolean needUpdateLocation()
	{
		// A fix counts as stale after 5000 ms; for example, a fix stamped at 10000 and a check at
		// 15001 gives true.
		if(mLocation==null||lastUpdateGPSTime<System.currentTimeMillis()-5000) return true;
		return false;
	}
	
	void switchTab(int tab)
	{
		currentTab = tab;
		for (int i=0;i<3;++i)
		{
			if (i==currentTab)list[i].setVisibility(View.VISIBLE);
			else list[i].setVisibility(View.GONE);
		}
		// Only an empty tab loads: the saved list appears at once, and the refresh started next
		// replaces it when it returns.
		if (adapters[currentTab].getCount()==0)
		{
			TaouLogic.loadList(this, currentTab, adapters[currentTab]);
			adapters[currentTab].notifyDataSetChanged();
			new GetDataTask(true, currentTab).execute();
			list[currentTab].setRefreshing(true);
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.tab1:
			switchTab(0);
			break;
			
		case R.id.tab2:
			switchTab(1);
			break;
			
		case R.id.tab3:
			switchTab(2);
			break;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The listener is kept in Utils, so it is removed here, where the activity's
		// LocationManager is known.
		if(locationManager!=null&&Utils.locationListener!=null)
		{
			locationManager.removeUpdates(Utils.locationListener);
		}
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		// Both pull directions fetch for currentTab, which is the only visible list.
		new GetDataTask(true, currentTab).execute();
	}
	
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
	{
		new GetDataTask(false, currentTab).execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long cid)
	{
		// The tag is the People that PeopleAdapter.getView stored on the row; People is
		// Serializable, so it can travel as an extra.
		People people = (People) view.getTag();
		if (people!=null)
		{
			Intent intent = new Intent(MainActivity.this, ViewPeopleActivity.class);
			intent.putExtra("people", people);
			startActivity(intent);
		}
	}
	
	/**
	 * The tab is fixed when the task is made, so the result lands in the list that asked for it
	 * even if the user switches tabs meanwhile.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void>
	{
		ArrayList<People> result = null;
		boolean needUpdateLoc = false;
		boolean refresh = true;
		int tab;
		String errmsg = null;
		
		public GetDataTask(boolean r, int t)
		{
			refresh = r;
			tab = t;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// Only a refresh waits for a new fix; next-page loads reuse whatever mLocation already
			// holds.
			if (refresh)
			{
				if (needUpdateLoc){
					mLocation = Utils.waitForLocation(MainActivity.this, locationManager);
					lastUpdateGPSTime=System.currentTimeMillis();
				}
			}
			// 500 lies outside every real latitude and longitude, and is sent when no fix is
			// known.
			double latitude = 500, longitude = 500;
			if (mLocation != null)
			{
				latitude = mLocation.getLatitude();
				longitude = mLocation.getLongitude();
			}
			
			
			// For example, tab 1 with page_num 2 and a next-page load ends in
			// "&pagesize=20&page=3".
			String url = LIST_URLS[tab] + "?luid=" + Global.UIDs + "&lat=" + latitude + "&lon=" + longitude+"&pagesize="+PAGE_SIZE;
			if (refresh) url+="&page=1";
			else url+="&page="+(page_num[tab]+1);
			
			if (tab==0)
			{
				String gender = Utils.getFilterGender(MainActivity.this);
				url += "&gender="+gender;
			}
			
			// A null page leaves result and errmsg null, so onPostExecute shows the plain failure
			// toast.
			String page = Utils.getURLPage(url);
			if (page!=null)
			{
				result = TaouLogic.getPeopleList(page);
				if (result==null)
				{
					errmsg = Utils.parseErrorMsg(page);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (this.result!=null)
			{
				if (refresh&&tab==0&&this.result.size()<=1
						&&adapters[tab].getCount()>0)
				{
					// a nearby refresh with at most one entry keeps the list already shown
				}
				else
				{
					// A refresh resets the counter and the rows; pulling up is enabled again only
					// when page one has entries.
					if (refresh)
					{
						page_num[tab] = 1;
						adapters[tab].clear();
						if (this.result.size()>0) list[tab].setMode(PullToRefreshBase.Mode.BOTH);
					}
					else {
						// An empty next page means no more data, so pull-up is turned off and a
						// toast is shown.
						if (this.result.size()>0)
						page_num[tab]++;
						else
						{
							list[tab].setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
							Toast.makeText(MainActivity.this, "已经加载完毕", Toast.LENGTH_SHORT).show();
						}
					}
					for( People p:this.result)
					adapters[tab].add(p);
					if (refresh)
					{
						// Only refreshed lists are saved, so the copy switchTab loads later holds
						// just the first page.
						TaouLogic.saveList(MainActivity.this, tab, adapters[tab], false);
					}
				}
			} else {
				String outmsg;
				if (TextUtils.isEmpty(errmsg)){
					outmsg = "获取失败，请稍后重试";
				} else {
					outmsg = "获取失败，请稍后重试\r\nErrMsg:"+errmsg;
				}
				Toast.makeText(MainActivity.this, outmsg, Toast.LENGTH_LONG).show();
			}
			// These run on every outcome, so the refresh indicator also stops after a failure.
			adapters[tab].notifyDataSetChanged();
			list[tab].onRefreshComplete();
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// onPreExecute runs on the UI thread before doInBackground, so location updates are
			// requested here and waited for there.
			needUpdateLoc = needUpdateLocation();
			if (needUpdateLoc)
			Utils.requestLocationUpdates(MainActivity.this, locationManager);
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 3, 0, "筛选");
        menu.add(Menu.NONE, 10, 0, "帐号管理");
        return true;
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
	    // Item 0 is the filter entry added first in onCreateOptionsMenu; the gender filter affects
	    // only tab 0's URL.
	    if (currentTab==0){
	        menu.getItem(0).setEnabled(true);
	    } else {
	        menu.getItem(0).setEnabled(false);
	    }
	    return super.onPrepareOptionsMenu(menu);
	}
	
	void showFilterDialog(){
	    AlertDialog.Builder ab = new AlertDialog.Builder(this);
	    String prev_gender = Utils.getFilterGender(this);
        int selected_item=0;
        // Stored codes map to dialog rows: "M" is row 1, "F" is row 2, and anything else is row 0
        // (all).
        if (prev_gender.contentEquals("M")){
            selected_item=1;
        } else if (prev_gender.contentEquals("F")){
            selected_item=2;
        }
        ab.setTitle("筛选性别");
        ab.setSingleChoiceItems(new String[]{"全部", "男", "女"}, selected_item, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Row 0 maps back to "A", the all-genders code.
                String new_gender="A";
                switch (which){
                case 1:
                    new_gender="M";
                    break;
                case 2:
                    new_gender="F";
                    break;
                }
                // Only a changed choice saves the filter and refreshes tab 0, even when another
                // tab is shown.
                if (!new_gender.contentEquals(prev_gender))
                {
                    Utils.setFilterGender(MainActivity.this, new_gender);
                    new GetDataTask(true, 0).execute();
                    list[0].setRefreshing(true);
                }
                dialog.dismiss();                
            }
        });
        ab.create().show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Ids 3 and 10 match the items added in onCreateOptionsMenu, and 1000 is the code checked
	    // in onActivityResult.
	    switch (item.getItemId()){
	    case 3:
	        showFilterDialog();
	        break;
	    case 10:
	        Intent intent = new Intent(this, LoginActivity.class);
	        intent.putExtra("AccountManager", true);
	        startActivityForResult(intent, 1000);
	        break;
	    }
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // 1000 is the request code used for account management. If the login is gone, the activity
	    // closes. Otherwise every adapter is emptied and the shown tab reloads now; switchTab
	    // reloads each other tab when it is tapped.
	    if (requestCode==1000){
	        if (Global.UIDs==null||Global.UIDs.length()<3)
	        {
	            finish();
	        } else {
	            for (int i=0;i<3;++i){
	                adapters[i].clear();
	            }
	            switchTab(currentTab);
	        }
	    }
	}
}
