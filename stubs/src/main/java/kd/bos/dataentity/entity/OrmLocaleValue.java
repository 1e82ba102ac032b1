// Stand-in for the host platform: the value a multi-language field holds in a data entity.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
