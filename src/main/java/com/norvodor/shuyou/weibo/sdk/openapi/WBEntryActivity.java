/*
 * Handles the reply Weibo sends back after a share. onCreate and onNewIntent hand the incoming
 * intent to the Weibo share API, which calls onResponse. On success, onResponse starts async task
 * 1088 with the reader id and then closes the activity. onTaskComplete shows a toast for that
 * task's result.
 */
package com.norvodor.shuyou.weibo.sdk.openapi;

import android.content.Intent;
import android.os.Bundle;

import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

import java.util.HashMap;

public class WBEntryActivity extends BaseUi implements IWeiboHandler.Response {
	
	private IWeiboShareAPI 	mWeiboShareAPI							= 	null;
	
	/**
	 * Stays null unless a user is logged in when the activity is created; onResponse sends it as
	 * "readerId" either way.
	 */
	private String readerId =null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(BaseAuth.isLogin()){
        	readerId = ReaderInfo.getInstance().getReader_id();
        }
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(WBEntryActivity.this, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Relies on mWeiboShareAPI having been created in onCreate before a new intent arrives.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
    
    @Override
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
        // Only errCode 0 starts the request; every other code just closes the activity.
        case 0:
        	HashMap<String,String> Params  = new HashMap<String, String> ();
        	Params.put("readerId", readerId);
        	try {
        		doTaskAsync(1088, "http://api.reader.example:6001/reader/addReaderLevel", Params);
			} catch (Exception e) {
				e.printStackTrace();
			}
            break;
        default:
            break;
        }
        
        // Runs for every response code, so the activity closes whether or not the request was
        // started.
        finish();
    }

	@Override
	public void onTaskComplete(int taskId, BaseMessage result) {
		super.onTaskComplete(taskId, result);
		switch (taskId) {
		case 1088:
			// The reply code is trimmed before the compare; any code other than "10000" shows the
			// server's own message instead.
			if(result.getCode().trim().equals("10000")){
				toast("分享成功");
			}else{
				toast(result.getMessage());
			}
			
			break;
		}
	}

}
