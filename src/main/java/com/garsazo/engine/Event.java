/*
 * Holds one event: the tag of the state it was pushed under, its owning queue, and payload fields
 * of which each event type uses only some. An EventQueue keeps one Event as a reusable template;
 * pushEvent stores a copy in the shared ring, and dispatch hands that copy to the owner's
 * listeners.
 */
package com.garsazo.engine;

public final class Event {
          public int tag;

          public EventQueue owner;

          /**
           * Set by a listener to stop delivery to the listeners after it; dispatch resets it
           * afterwards.
           */
          public boolean consumed = false;

          public GameTimer timer;

          public int intValue;
          public Object data;
          public int index;
          public boolean flag;
          public boolean enabled;
          public Rect sourceSlot;
          public Rect destSlot;

          public Event(EventQueue owner) {
                    this.tag   = -1;
                    this.owner = owner;
          }

          /**
           * Delivers in registration order; with filterByTag on, only listeners whose tag equals
           * this event's tag receive it.
           */
          public final void dispatch() {
                    if (owner.listenerCount == 0) return;
                    for (int i = 0; i < owner.listenerCount; i++) {
                              if (!owner.filterByTag || owner.listenerTags[i] == this.tag) {
                                        owner.listeners[i].onEvent(this);
                                        if (this.consumed) break;
                              }
                    }
                    this.consumed = false;
          }

          // copies only the fields used by the owner's event type
          public final Event copy() {
                    Event copy = new Event(owner);
                    copy.tag = tag;
                    // Type 1 is the timer event, and types 4, 5 and 6 share intValue; a type
                    // outside 0 to 6 copies only the tag.
                    switch (owner.eventType) {
                              case 1 : copy.timer    = timer; break;
                              case 0 : copy.data     = data; break;
                              case 4 :
                              case 5 :
                              case 6 : copy.intValue = intValue; break;
                              case 2 : copy.index    = index;
                                       copy.flag     = flag;
                                       copy.enabled  = enabled;
                                       break;
                              case 3 : copy.sourceSlot   = sourceSlot;
                                       copy.destSlot     = destSlot;
                                       break;
                    }
                    return copy;
          }

          /**
           * Drops the references, owner included, once the event has been dispatched or removed;
           * tag and the primitive fields are kept.
           */
          public final void clear() {
                    this.timer     = null;
                    this.owner     = null;
                    this.data      = null;
                    this.sourceSlot = null;
                    this.destSlot  = null;
          }

}
