package com.dortedex.aam.admin.notification.base;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Abstraktna trieda na flastrovanie spring notifikacii.
 */
@Slf4j
@NoArgsConstructor
public abstract class BaseListener {

    /**
     * Metoda na spracovanie udalosti z DB
     */
    abstract public void process();

    /**
     * Zoznam tabuliek do ktorych je pripojeny
     *
     * @return zoznam tabuliek
     */
    abstract public List<String> getTables();

}
