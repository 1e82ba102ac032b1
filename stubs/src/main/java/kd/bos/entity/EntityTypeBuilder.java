// Stand-in for the host platform: builds entity types from the JSON definitions (entity/<number>.json,
// or the fields of a form definition).
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class EntityTypeBuilder {
    public static MainEntityType build(JSONObject def) {
        String kind = def.getString("type");
        MainEntityType type = "bill".equals(kind) ? new BillEntityType()
                : "basedata".equals(kind) ? new BasedataEntityType() : new MainEntityType();
        type.setDefinition(def);
        type.setName(def.containsKey("number") ? def.getString("number") : def.getString("id"));
        type.setAlias(def.getString("table"));
        type.setDisplayName(new LocaleString(def.containsKey("name") ? def.getString("name") : def.getString("caption")));
        JSONObject pk = def.getJSONObject("pk");
        String pkType = pk == null ? "long" : pk.getString("type");
        DynamicProperty pkProp = prop(pk == null ? "id" : pk.getString("name"), pk == null ? "FID" : pk.getString("column"),
                "string".equals(pkType) ? "text" : "long", null);
        fill(type, pkProp, def);
        return type;
    }

    private static void fill(EntityType type, DynamicProperty pk, JSONObject def) {
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        JSONArray fields = def.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            DynamicProperty p = prop(f.getString("name"), f.getString("column"), f.getString("type"), f.getString("entity"));
            p.setDisplayName(f.containsKey("caption") ? new LocaleString(f.getString("caption")) : null);
            type.addProperty(p);
        }
        JSONArray entries = def.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryType entry = new EntryType();
            entry.setName(e.getString("name"));
            entry.setAlias(e.getString("table"));
            fill(entry, prop("id", "FEntryId", "long", null), e);
            entry.addProperty(prop("seq", "FSeq", "int", null));
            type.addProperty(new EntryProp(entry));
        }
    }

    private static DynamicProperty prop(String name, String column, String kind, String entity) {
        DynamicProperty p;
        switch (kind == null ? "text" : kind) {
            case "long": p = new LongProp(); break;
            case "int": p = new IntegerProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "localetext": p = new MuliLangTextProp(); break;
            case "combo": p = new ComboProp(); break;
            case "billstatus": p = new BillStatusProp(); break;
            case "attachment": p = new AttachmentProp(); break;
            case "basedata":
                BasedataProp b = new BasedataProp();
                b.setBaseEntityId(entity);
                p = b;
                break;
            default: p = new TextProp();
        }
        p.setName(name);
        p.setAlias(column);
        return p;
    }
}
