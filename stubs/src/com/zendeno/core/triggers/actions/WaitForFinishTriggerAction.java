// Stand-in for the host's trigger model (the host can't be had): in a method trigger, the actions after it run on method exit.
package com.zendeno.core.triggers.actions;

import com.zendeno.core.triggers.TriggerAction;

public class WaitForFinishTriggerAction extends TriggerAction {
}
