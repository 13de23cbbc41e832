/*
 * Stores a question deck as a Sugar ORM record and keeps its size count in step with the Question
 * rows that point at it. Decks come either from a server JSON object or from createNewDeck for
 * user-made ones. Each addQuestion saves a new Question, then increments size and saves the deck
 * again, and getQuestions reads the questions back by this deck's database id.
 */
package com.telrinia.telrinia.classes;

import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Deck extends SugarRecord {
    public String name;
    public String subtitle;
    public String description;
    public int size;
    public int deckID;
    public boolean active;
    public boolean editable;

    /**
     * Sugar ORM uses this no-argument constructor when it builds a Deck from a stored row.
     */
    public Deck() { }

    public Deck(String name, String subtitle, String description, int size, int deckID, boolean active, boolean editable){
        this.name = name;
        this.subtitle = subtitle;
        this.description = description;
        this.size = size;
        this.deckID = deckID;
        this.active = active;
        this.editable = editable;
    }

    /**
     * Server decks start active and not editable; a missing key makes getString or getInt throw
     * JSONException.
     */
    public Deck(JSONObject json) throws JSONException{
        this.name = json.getString("deckName");
        this.subtitle = json.getString("deckSubtitle");
        this.description = json.getString("deckDescription");
        this.size = json.getInt("numQuestions");
        this.deckID = json.getInt("deckID");
        this.active = true;
        this.editable = false;
    }

    public static Deck createNewDeck(String name){
        // User-made decks start empty with deckID -1, active and editable, and are saved at once
        // so they have a database id.
        Deck newDeck = new Deck(name, "user created", "user created", 0, -1, true, true);
        newDeck.save();
        return newDeck;
    }

    public void addQuestion(String question){
        Question q = new Question(question,false,"","",this,true,null);
        q.save();
        // Size is raised and saved only after the question row exists, so the stored count matches
        // what getQuestions finds.
        this.size++;
        this.save();
    }

    public void addQuestion(JSONObject question, String serverId){
        Question newQ = null;
        try{
            newQ = new Question(question,this,serverId);
        } catch(JSONException e){
            e.printStackTrace();
        }
        
        newQ.save();
        this.size++;
        this.save();
    }

    /**
     * Deletes every question of this deck, leaving its saved size at 0.
     */
    public void deleteQuestions(){
        List<Question> questions = getQuestions();
        for (Question q : questions) {
            q.delete();
            this.size = 0;
            this.save();
        }
    }

    public List<Question> getQuestions(){
        return Question.find(Question.class,"deck = ?", ""+this.getId());
    }

}
