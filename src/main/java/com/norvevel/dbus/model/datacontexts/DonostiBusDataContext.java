/*
 * Lets callers read and save stop records through ADA: build one context from an Android Context,
 * then use its ParadasSet.
 */
package com.norvevel.dbus.model.datacontexts;

import android.content.Context;

import com.mobandme.ada.ObjectContext;
import com.mobandme.ada.ObjectSet;
import com.norvevel.dbus.model.entities.ParadaEntity;

public class DonostiBusDataContext extends ObjectContext {

    public DonostiBusDataContext(Context context) throws Exception {
        super(context);
    }

    /**
     * Field initializers run after super(context) returns, so this set is bound to a fully
     * constructed context.
     */
    public ObjectSet<ParadaEntity> ParadasSet =
            new ObjectSet<>(ParadaEntity.class, this);
}
