// Stand-in for Firebase components (ComponentFactory; merged class, not Capacitor): called members only.
package com.getcapacitor;

public interface p_2 {
    Object h(e_2 container);
}
