/*
 * Carries the bills given to beforeFieldMapping; the getter returns the very list stored, shared
 * with whoever built the args.
 */
package kd.bos.entity.ctbotp.plugin.save.args;

import java.util.List;

import kd.bos.entity.ctbotp.CtDataEntity;

public class BeforeFieldMappingEventArgs {
    private final List<CtDataEntity> ctDataEntities;

    public BeforeFieldMappingEventArgs(List<CtDataEntity> ctDataEntities) {
        this.ctDataEntities = ctDataEntities;
    }

    public List<CtDataEntity> getCtDataEntities() {
        return ctDataEntities;
    }
}
