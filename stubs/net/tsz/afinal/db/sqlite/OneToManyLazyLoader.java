/*
 * Stand-in for the afinal ORM's one-to-many loader: getList() reads the many side's rows that
 * refer to the owner O.
 */
package net.tsz.afinal.db.sqlite;

import java.util.List;

public abstract class OneToManyLazyLoader<O, M> {

    /**
     * Abstract in this stub, unlike afinal, whose loader implements getList() by querying its
     * database.
     */
    public abstract List<M> getList();
}
