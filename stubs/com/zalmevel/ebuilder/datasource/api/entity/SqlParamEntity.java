// Stand-in for the platform's SQL parameter: the value bound to one ? of the SQL.
package com.zalmevel.ebuilder.datasource.api.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SqlParamEntity {
    private Object value;
}
