// Stand-in for the host platform: the other tenants' open API, the calls that read entity metadata.
package kd.bos.openapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ctbotp.dto.CtBillTypeDto;
import kd.bos.entity.ctbotp.dto.DynamicPropertyDto;
import kd.bos.entity.ctbotp.dto.MainEntityTypeDto;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

class MetadataApi {
    /** {entityNumber} -> name, app and the bill types listed in the entity definition's "billTypes" ({id: {number, name}}). */
    static MainEntityTypeDto mainEntityInfo(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        MainEntityTypeDto dto = new MainEntityTypeDto();
        dto.setNumber(type.getName());
        dto.setDisplayName(type.getDisplayName().getLocaleValue());
        dto.setBizAppNumber(type.getBizAppNumber());
        dto.getEntityKeys().addAll(entityKeys(type, "billhead", new LinkedHashMap<>()).values());
        JSONObject billTypes = type.getDefinition().getJSONObject("billTypes");
        if (billTypes != null) {
            for (String id : billTypes.keySet()) {
                dto.getBillTypes().put(id, billTypes.getObject(id, CtBillTypeDto.class));
            }
        }
        return dto;
    }

    /** {entityNumber, fieldKeys} -> the fields among those keys, by key. */
    static Map<String, DynamicPropertyDto> autoMatchFields(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        Map<String, DynamicPropertyDto> fields = new LinkedHashMap<>();
        Map<String, String> entityKeys = entityKeys(type, "billhead", new LinkedHashMap<>());
        List<Object> fieldKeys = req.getJSONArray("fieldKeys");
        for (EntityType entity : type.getAllEntities().values()) {
            for (DynamicProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp) && fieldKeys.contains(p.getName())) {
                    DynamicPropertyDto dto = new DynamicPropertyDto();
                    dto.setName(p.getName());
                    dto.setDisplayName(p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue());
                    dto.setPropType(p.getClass().getSimpleName());
                    dto.setEntityKeys(entityKeys.get(entity.getName()));
                    dto.setBaseEntityNumber(p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null);
                    fields.put(p.getName(), dto);
                }
            }
        }
        return fields;
    }

    /** {sourceEntityNumber, fieldPropName, localId} -> the field's caption in that language. */
    static String fieldCaption(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("sourceEntityNumber"));
        for (EntityType entity : type.getAllEntities().values()) {
            DynamicProperty p = entity.getProperty(req.getString("fieldPropName"));
            if (p != null) {
                String caption = p.getDisplayName() == null ? null : p.getDisplayName().getItem(req.getString("localId"));
                return caption == null ? p.getName() : caption;
            }
        }
        throw new KDBizException(type.getName() + " has no field " + req.getString("fieldPropName"));
    }

    /** {entityNumber, entryEntity} -> "billhead|entry|subentry" of that entry (blank: the head). */
    static String entityKeys(JSONObject req) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(req.getString("entityNumber"));
        String entry = StringUtils.isBlank(req.getString("entryEntity")) ? type.getName() : req.getString("entryEntity");
        String keys = entityKeys(type, "billhead", new LinkedHashMap<>()).get(entry);
        if (keys == null) {
            throw new KDBizException(type.getName() + " has no entry " + entry);
        }
        return keys;
    }

    private static Map<String, String> entityKeys(EntityType type, String keys, Map<String, String> all) {
        all.put(type.getName(), keys);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                entityKeys(((EntryProp) p).getItemType(), keys + "|" + p.getName(), all);
            }
        }
        return all;
    }
}
