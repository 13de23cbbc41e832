/*
 * Stores one question as a Sugar ORM record tied to its Deck, built either locally or from a
 * server JSON object, along with the server's id.
 */
package com.telrinia.telrinia.classes;

import com.orm.SugarRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class Question extends SugarRecord {

    public String text;
    public boolean hasPhoto;
    public String attributionName;
    public String attributionUrl;
    public Deck deck;
    public boolean active;
    public String serverId;

    public Question(){

    }

    public Question(String text, boolean hasPhoto, String attributionName, String attributionUrl, Deck deck, boolean active, String serverId){
        this.text = text;
        this.hasPhoto = hasPhoto;
        this.attributionName = attributionName;
        this.attributionUrl = attributionUrl;
        this.deck = deck;
        this.active = active;
        this.serverId = serverId;
    }

    public Question(JSONObject json, Deck deck, String serverId) throws JSONException{
        this.text = json.getString("text");
        // Any hasPhoto value other than 1, such as 0 or 2, gives false.
        this.hasPhoto = json.getInt("hasPhoto") == 1;
        // When an attribution key is absent, optString yields an empty string, so these fields are
        // not null.
        this.attributionName = json.optString("attributionName");
        this.attributionUrl = json.optString("attributionURL");
        this.deck = deck;
        this.active = true;
        this.serverId = serverId;
    }

    public String getImageUrl() {
        // For serverId "42", this gives S3URL followed by question_42.png.
        return Utilities.S3URL + "question_" + serverId + ".png";
    }

    @Override
    public boolean delete(){
        // The owning deck's count is lowered and saved before the question row itself is removed.
        this.deck.size--;
        this.deck.save();
        return super.delete();
    }
}
