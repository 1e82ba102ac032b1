// Stand-in for the host platform: a business event handed to event handlers.
package kd.bos.bec.model;

public class KDBizEvent {
}
