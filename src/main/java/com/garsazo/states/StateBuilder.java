/*
 * Creates a fresh BaseState each time StateManager instantiates its index.
 */
package com.garsazo.states;

public interface StateBuilder {

   public BaseState build();
}
