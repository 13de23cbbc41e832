/*
 * Pairs a deck with its price, which is kept as text.
 */
package com.telrinia.telrinia.classes;

public class Buyable{
    public Deck deck;
    public String price;

    public Buyable(Deck deck, String price){
        this.deck = deck;
        this.price = price;
    }

}
