/*
 * Sends question feedback and user-written questions to one endpoint as form-encoded POSTs over a
 * shared OkHttp client. skip, downvote and upvote differ only in the action value they send, while
 * submitQuestion also sends a deck name. Each call is queued with enqueue, so the method returns
 * at once, and the callback only logs the outcome and closes the response body.
 */
package com.telrinia.telrinia.classes;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utilities {

    /**
     * Base address for question images; Question.getImageUrl appends the file name to it.
     */
    public static final String S3URL = "http://images.example/";

    /**
     * All requests share this single client, so OkHttp can reuse its connection pool and threads.
     */
    public static final OkHttpClient okHttpClient = new OkHttpClient();
    public static final String serverUrl = "http://server.example/api.php";

    public static void skip(String questionID) {
        // A null id returns before any request is built, so nothing is sent or logged.
        if (questionID == null) return;

        // The action field tells the server which operation to apply to questionID.
        FormBody requestBody = new FormBody.Builder()
                .add("action", "skipQuestion")
                .add("questionID", questionID)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's background threads, and these callback methods run
        // there too, not on the UI thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("okHttp", "skip failed.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // onResponse is reached for any HTTP status the server returns, not only 2xx, so
                // this line marks only that a reply arrived.
                Log.d("okHttp", "skip succeeded!");
                // Closing the body returns the connection to the client's pool.
                response.body().close();
            }
        });
    }

    public static void downvote(String questionID) {
        // Same null guard and request shape as skip, with downvoteQuestion as the action.
        if (questionID == null) return;

        FormBody requestBody = new FormBody.Builder()
                .add("action", "downvoteQuestion")
                .add("questionID", questionID)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("okHttp", "downvote failed.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("okHttp", "downvote succeeded!");
                response.body().close();
            }
        });
    }

    public static void upvote(String questionID) {
        // Same null guard and request shape as skip, with upvoteQuestion as the action.
        if (questionID == null) return;

        FormBody requestBody = new FormBody.Builder()
                .add("action", "upvoteQuestion")
                .add("questionID", questionID)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("okHttp", "upvote failed.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("okHttp", "upvote succeeded!");
                response.body().close();
            }
        });
    }

    public static void submitQuestion(String question, String deckName){
        // Sends the question text and the name of its deck under action saveCustomQuestion; unlike
        // the vote calls, it has no early return.
        FormBody requestBody = new FormBody.Builder()
                .add("action", "saveCustomQuestion")
                .add("question",question)
                .add("deckName",deckName)
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("okHttp", "submitQuestion failed.");
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("okHttp", "submitQuestion succeeded!");
                response.body().close();
            }
        });
    }

}
