// Stand-in for the platform's data source type: only the constants used here.
package com.zalmevel.ebuilder.datasource.api.enums;

public enum SourceType {
    MYSQL, ORACLE
}
