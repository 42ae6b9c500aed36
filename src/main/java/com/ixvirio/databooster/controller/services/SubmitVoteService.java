/*
 * Sends a day count taken from an intent to a remote form as one URL-encoded POST field. The count
 * arrives under VOTES_KEY; an intent without it, or carrying -1, posts nothing. Errors are only
 * logged, with no retry.
 */
package com.ixvirio.databooster.controller.services;

import android.app.IntentService;
import android.content.Intent;

import com.ixvirio.databooster.controller.DBLogger;
import com.ixvirio.databooster.controller.receivers.ActiveDaysAlarmReceiver;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SubmitVoteService extends IntentService {
    
    public static final String VOTES_KEY = "datasaver_votes_key";
    private static final DBLogger L = DBLogger.getLogger(ActiveDaysAlarmReceiver.class
            .getSimpleName());
    
    public SubmitVoteService() {
        super(SubmitVoteService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int days = intent.getIntExtra(VOTES_KEY, -1);
        if (days != -1) {
            submitVote(days);
        }
    }

    private void submitVote(int days) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://docs.google.com/a/company.example/spreadsheet/formResponse?formkey=FORM_KEY_PLACEHOLDER");
        
        List<BasicNameValuePair> results = new ArrayList<BasicNameValuePair>();
        // The count is sent as the form field entry.0.single; if building the encoded body fails,
        // the request is still sent without that entity.
        results.add(new BasicNameValuePair("entry.0.single", String.valueOf(days)));
        try {
            httppost.setEntity(new UrlEncodedFormEntity(results));
        } catch (UnsupportedEncodingException e) {
            L.e(e);
        }
        try {
            // The response is not read; reaching the log line only means execute returned without
            // throwing.
            httpclient.execute(httppost);
            L.e("executed with days = " + days);
        } catch (ClientProtocolException e) {
            L.e(e);
        } catch (IOException e) {
            L.e(e);
        }
    }
}
