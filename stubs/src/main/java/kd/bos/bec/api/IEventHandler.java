// Stand-in for the host platform: handler of a business event subscription.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventHandler {
    Object execute(KDBizEvent job, String configuration);
}
