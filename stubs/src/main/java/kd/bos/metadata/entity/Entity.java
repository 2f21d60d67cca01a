/*
 * Stand-in for the platform's Entity: an entity of an entity metadata (the main entity or an
 * entry), with its business rules ("Rules").
 */
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.rule.BizRule;

public class Entity<T, P> extends EntityItem<T> {

    public List<BizRule> getRules() {
        return list("Rules", BizRule::new);
    }
}
