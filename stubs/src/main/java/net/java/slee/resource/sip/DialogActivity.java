/* Stand-in for the outside SIP RA-type API (net.java.slee.resource.sip): the members this project calls or implements. */
package net.java.slee.resource.sip;

import javax.sip.Dialog;

public interface DialogActivity extends Dialog {
}
