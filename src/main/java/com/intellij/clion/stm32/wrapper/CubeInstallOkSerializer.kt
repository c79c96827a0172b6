package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.buildJsonObject

/// Результат может прийти как объектом, так и строкой,
/// поэтому на этапе десериализации строка NothingToInstall
/// преобразуется в пустой объект
object CubeInstallOkSerializer : JsonTransformingSerializer<CubeInstallOk>(CubeInstallOk.serializer()) {
  override fun transformDeserialize(element: JsonElement): JsonElement {
    if (element is JsonPrimitive && element.isString) {
      // Only this exact string is replaced; other strings and non-string values pass through
      // unchanged.
      if (element.content == "NothingToInstall") {
        // An empty object then decodes with defaults.
        return buildJsonObject {  }
      }
    }
    return element
  }
}
