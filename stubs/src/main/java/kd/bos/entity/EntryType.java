// Stand-in for the host platform: the type of an entry row (pk FEntryId, parent FId, FSeq).
package kd.bos.entity;

public class EntryType extends EntityType {
}
