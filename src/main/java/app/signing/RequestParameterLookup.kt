package app.signing

import javax.servlet.http.HttpServletRequest

class RequestParameterLookup(private val request: HttpServletRequest) : (String) -> String? {
    override fun invoke(propertyName: String): String? {
        return request.getParameter(propertyName)
    }
}
