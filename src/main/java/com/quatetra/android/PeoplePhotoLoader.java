/*
 * Puts avatars for People into views, straight from the local cache when present, otherwise by
 * queueing a download. loadPhoto shows the placeholder and records the view under its People in
 * mPendingRequests; notifyThread starts up to MAX_THREADS worker threads. Each worker takes a
 * request not yet loading, downloads it outside the lock, then removes it and posts the People and
 * its views to UpdatePhotoHandler. The handler re-reads the cached bytes and sets the bitmap only
 * on views whose tag still holds a person with the same email. Every access to mPendingRequests is
 * synchronized on the map itself.
 */
package com.quatetra.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.quatetra.android.utils.Utils;
import com.quatetra.android.widget.PeopleView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PeoplePhotoLoader
{
	private static final PeoplePhotoLoader INSTANCE = new PeoplePhotoLoader();
	
	private final HashMap<People, RequestData> mPendingRequests = new HashMap<People, RequestData>();
	/**
	 * A synchronized list, because worker threads remove themselves while loadPhoto checks its
	 * size.
	 */
	private final List<Thread> mThreadPool = Collections.synchronizedList(new ArrayList<Thread>());
	
	Context mContext;
	
	public static final int MAX_THREADS = 3;

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * handleMessage runs there.
     */
    UpdatePhotoHandler mHandler = new UpdatePhotoHandler();
    
    /**
     * 返回Instance
     * @param context Instance所寓居的Context
     * @return Instance
     */
    public static PeoplePhotoLoader getInstance(Context context)
    {
        INSTANCE.setContext(context);
        return INSTANCE;
    }
    
    /**
     * 首次调用时记录ApplicationContext
     * @param c
     */
    public void setContext(Context c)
    {
        if (mContext==null)
        {
            // The application context is kept, so the singleton holds no Activity.
            mContext = c.getApplicationContext();
        }
    }
    
    /**
     * A cached avatar is decoded at once; otherwise the placeholder shows until the handler
     * delivers the download.
     */
    public void loadPhoto(ImageView view, People p)
    {
    	byte[] bytes = Utils.getLocalAvatar(p.email);
    	if (bytes!=null)
    	{
    		Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    		view.setImageBitmap(avatar);
    	} else {
    		view.setImageResource(R.drawable.avatar);
    		
    		synchronized (this.mPendingRequests)
            {
    			RequestData data = mPendingRequests.get(p);
    			// Several views for the same person share one RequestData; put stores the same
    			// object again.
    			if (data==null)data = new RequestData();
    			data.views.add(view);
    			mPendingRequests.put(p, data);
    			// When a download for this person is already running, the view only joins its list
    			// and is served when that download ends.
    			if (data.isLoading==false) notifyThread();
            }
    	}
    }
    
    /**
     * Same flow as the ImageView overload; the handler checks the view type before setting the
     * bitmap.
     */
    public void loadPhoto(PeopleView view, People p)
    {
    	byte[] bytes = Utils.getLocalAvatar(p.email);
    	if (bytes!=null)
    	{
    		Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
    		view.setImageBitmap(avatar);
    	} else {
    		view.setImageResource(R.drawable.avatar);
    		
    		synchronized (this.mPendingRequests)
            {
    			RequestData data = mPendingRequests.get(p);
    			if (data==null)data = new RequestData();
    			data.views.add(view);
    			mPendingRequests.put(p, data);
    			if (data.isLoading==false) notifyThread();
            }
    	}
    }
    
    /**
     * Runs under the mPendingRequests lock from loadPhoto; with 3 threads already alive nothing
     * starts, and the running ones take the new request.
     */
    void notifyThread()
	{
    	if (mPendingRequests.size() > 0 && mThreadPool.size() < MAX_THREADS)
        {
            LoadPhotoThread t = new LoadPhotoThread();
            mThreadPool.add(t);
            t.start();
        }
	}
    
    class LoadPhotoThread extends Thread
    {
    	@Override
        public void run()
        {
            while (true)
            {
                People p = null;
                RequestData data = null;
                synchronized (mPendingRequests)
                {
                	Iterator<People> iterator = mPendingRequests.keySet().iterator();
    		        // Skips requests already taken by another thread and stops at the first one
    		        // not loading.
    		        while((data==null||data.isLoading)&&iterator.hasNext())
    		        {
    		        	p = iterator.next();
    		        	data = mPendingRequests.get(p);
    		        }
    		        
    		        // 没有尚未开始下载的请求（可能已被其它线程取走）
    		        // The thread leaves the pool under the lock, so a request added after this
    		        // finds room to start a new one.
    		        if(!iterator.hasNext()&&(data==null||data.isLoading))
    		        {
    		        	mThreadPool.remove(this);
    		        	break;
    		        }
                    // Marking under the lock keeps a second thread from taking the same request.
                    data.isLoading=true;
                }
                
                // The download runs outside the lock. The handler then re-reads the avatar through
                // getLocalAvatar.
                Utils.getAvatar(p);
                Message msg = mHandler.obtainMessage();
                synchronized (mPendingRequests)
    			{
    				msg.obj = new Pair<People, ArrayList<View>>(p,
    						data.views);
    				// Removing the request after the download makes a later loadPhoto for this
    				// person read the cache or start a new request.
    				mPendingRequests.remove(p);
    			}
                mHandler.sendMessage(msg);
            }
        }
    }
    

    /**
     * 维护正在等待下载的请求信息
     */
    class RequestData
    {
        public ArrayList<View> views = new ArrayList<View>();
        public boolean isLoading = false;
    }

    class UpdatePhotoHandler extends Handler
    {
        @SuppressWarnings("unchecked")
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg)
        {
        	Pair<People, ArrayList<View>> p = (Pair<People, ArrayList<View>>) msg.obj;

            // The message carries no pair if obj was never set.
            if (p == null) return;
            byte[] bytes = Utils.getLocalAvatar(p.first.email);
            if (bytes!=null)
            {
                Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
                
                if (avatar!=null)
                {
    		        ArrayList<View> views = p.second;
    		        for (View v : views)
    		        {
    		            // Row views are reused, so only a view whose tag still holds a person with
    		            // this email gets the avatar.
    		            if (v!=null&&v.getTag()!=null&&p.first.email.equals(((People)v.getTag()).email))
    		            {
    		                if(v instanceof ImageView)
    		                {
    		                	((ImageView)v).setImageBitmap(avatar);
    		                } else if (v instanceof PeopleView)
    		                {
    		                	((PeopleView)v).setImageBitmap(avatar);
    		                }
    		            }
    		        }
                }
            }
        }
    }
}
