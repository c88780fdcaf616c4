package space.ralvevik.seamdroid.companion

import org.junit.Assert.assertEquals
import org.junit.Test

class ResourcesTest : AppTest() {
    @Test fun eachRFieldNamesItsResource() {
        for (type in listOf(R.drawable::class.java, R.mipmap::class.java, R.string::class.java)) {
            for (field in type.fields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName + "/" + field.name,
                    app.resources.getResourceTypeName(id) + "/" + app.resources.getResourceEntryName(id))
            }
        }
    }
}
